// Stand-in for the Haxe JVM runtime's StringMap.
package haxe.ds;

import java.util.HashMap;
import java.util.Iterator;

public class StringMap<T> extends haxe.jvm.Object {

    public HashMap<String, T> map = new HashMap<>();

    public T get(String key) { return map.get(key); }

    public void set(String key, T value) { map.put(key, value); }

    public Iterator<String> keys() { return map.keySet().iterator(); }
}
