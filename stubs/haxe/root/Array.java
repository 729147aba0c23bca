// Stand-in for the Haxe JVM runtime's Array, written as a JSON array.
package haxe.root;

import java.util.ArrayList;
import java.util.Arrays;

public class Array extends haxe.jvm.Object {

    @com.fasterxml.jackson.annotation.JsonValue
    public ArrayList<Object> __a;
    public int length;

    public Array(ArrayList<Object> items) {
        __a = items;
        length = items.size();
    }

    public static Array ofNative(Object[] items) { return new Array(new ArrayList<>(Arrays.asList(items))); }

    public Object __get(int index) { return index >= 0 && index < length ? __a.get(index) : null; }

    public int push(Object item) {
        __a.add(item);
        return length = __a.size();
    }

    /**
     * A negative pos throws in this stub, unlike Haxe, which counts it from the end.
     */
    public Array slice(int pos, int end) { return new Array(new ArrayList<>(__a.subList(pos, Math.min(end, length)))); }
}
