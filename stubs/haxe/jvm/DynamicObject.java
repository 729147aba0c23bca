// Stand-in for the Haxe JVM runtime's anonymous object: its fields in an insertion-ordered map,
// written as a JSON object.
package haxe.jvm;

public class DynamicObject extends Object {

    @com.fasterxml.jackson.annotation.JsonValue
    public java.util.LinkedHashMap<String, java.lang.Object> _hx_fields = new java.util.LinkedHashMap<>();

    @Override public java.lang.Object _hx_getField(String name) { return _hx_fields.get(name); }

    @Override public void _hx_setField(String name, java.lang.Object value) { _hx_fields.put(name, value); }
}
