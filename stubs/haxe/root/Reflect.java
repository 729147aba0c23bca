// Stand-in for the Haxe JVM runtime's Reflect.
package haxe.root;

public class Reflect {

    public static void setField(Object obj, String field, Object value) { ((haxe.jvm.Object) obj)._hx_setField(field, value); }
}
