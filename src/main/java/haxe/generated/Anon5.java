package haxe.generated;

/** An HTTP header of a webhook request. */
public class Anon5 extends haxe.jvm.Object {

    public String name;
    public String value;

    public Anon5(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
