// Stand-in for the Haxe JVM runtime's base class: dynamic field access on public fields by reflection.
package haxe.jvm;

public class Object {

    public java.lang.Object _hx_getField(String name) {
        try {
            return getClass().getField(name).get(this);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public void _hx_setField(String name, java.lang.Object value) {
        try {
            getClass().getField(name).set(this, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
