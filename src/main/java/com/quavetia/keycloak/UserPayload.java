package com.quavetia.keycloak;

/** What a webhook hears of a user: its prefixed Cognito attributes and its Keycloak id. */
public class UserPayload extends haxe.jvm.Object {

    public Object attributes;
    public String id;

    public UserPayload(Object attributes, String id) {
        this.attributes = attributes;
        this.id = id;
    }
}
