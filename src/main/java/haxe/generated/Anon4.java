package haxe.generated;

import haxe.ds.StringMap;

/** A remote Cognito user: its attributes and username. */
public class Anon4 extends haxe.jvm.Object {

    public StringMap attributes;
    public String username;

    public Anon4(StringMap attributes, String username) {
        this.attributes = attributes;
        this.username = username;
    }
}
