// Stand-in for the Haxe JVM runtime's map interface.
package haxe;

public interface IMap<K, V> {
    java.util.Iterator<K> keys();
}
