package com.quavetia.keycloak;

import com.fasterxml.jackson.databind.ObjectMapper;

import haxe.Log;
import haxe.generated.Anon5;
import haxe.root.Array;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/** The webhook URLs (null when off) and the Authorization value sent with them. */
public class Webhooks extends haxe.jvm.Object {

    public String onAccountCreated;
    public String onCredentialsMigrated;
    public String auth;

    public Webhooks(String onAccountCreated, String onCredentialsMigrated, String auth) {
        this.onAccountCreated = onAccountCreated;
        this.onCredentialsMigrated = onCredentialsMigrated;
        this.auth = auth;
    }

    public static class Webhook_Impl_ {

        static final HttpClient client = HttpClient.newHttpClient();

        /**
         * Sends the payload as JSON and waits for the answer. A failure is logged and not thrown,
         * so that it never breaks a login or an import.
         */
        public static void invoke(String url, String method, Array headers, Object payload) {
            try {
                HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(30))
                        .header("Content-Type", "application/json")
                        .method(method, HttpRequest.BodyPublishers.ofString(new ObjectMapper().writeValueAsString(payload)));
                for (int i = 0; i < headers.length; i++) {
                    Anon5 header = (Anon5) headers.__get(i);
                    request.header(header.name, header.value);
                }
                int status = client.send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
                if (status >= 400) {
                    Log.trace.invoke_5("webhook " + url + " answered " + status, null);
                }
            } catch (Exception e) {
                Log.trace.invoke_5("webhook " + url + " failed: " + e, null);
            }
        }
    }
}
