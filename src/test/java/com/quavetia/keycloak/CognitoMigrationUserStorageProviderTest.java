/*
 * Integration tests that run the provider against a Cognito-compatible server at COGNITO_ENDPOINT,
 * with pool local_migration and client keycloak. They expect alice, bob and carol in that pool,
 * with subs ending in 1, 2 and 3. The Keycloak session, local user storage, credential manager and
 * realm are Mockito mocks, and each provider is built through the factory's create, as Keycloak
 * would build it. Webhooks go to an HTTP server in this process that queues each request's path,
 * Authorization header and body. post() takes these in order, so each test must consume every post
 * it causes, and several tests end by checking that the queue is empty.
 */
package com.quavetia.keycloak;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import haxe.ds.StringMap;
import haxe.generated.Anon4;
import haxe.generated.Anon5;
import haxe.jvm.DynamicObject;
import haxe.jvm.Function;
import haxe.root.Array;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.keycloak.component.ComponentModel;
import org.keycloak.models.*;
import org.keycloak.storage.DatastoreProvider;
import org.keycloak.storage.UserStorageProviderModel;
import org.keycloak.storage.datastore.LegacyDatastoreProvider;
import org.keycloak.storage.user.SynchronizationResult;

/** Runs against the Cognito stand-in at COGNITO_ENDPOINT; webhooks go to a receiver in this process. */
class CognitoMigrationUserStorageProviderTest {

    /**
     * SUB + 1 appends one digit to this 35-character prefix, giving a 36-character UUID-form sub
     * such as the one the pool holds for alice.
     */
    static final String SUB = "00000000-0000-4000-8000-00000000000";
    static HttpServer receiver;
    /**
     * The queue is static and shared by all tests, so a post left behind by one test would be read
     * by the next test's post() and fail its path check.
     */
    static final LinkedBlockingQueue<String[]> posts = new LinkedBlockingQueue<>(); // path, Authorization, body

    /**
     * JUnit 5 creates a new test instance per test method by default, so these mocks and their
     * stubbing start fresh in every test.
     */
    KeycloakSession session = mock(KeycloakSession.class);
    UserProvider local = mock(UserProvider.class);
    UserCredentialManager credentials = mock(UserCredentialManager.class);
    RealmModel realm = mock(RealmModel.class);

    @BeforeAll static void start() throws Exception {
        // The AWS SDK's default credential chain reads these system properties, which lets the
        // client that Cognito builds sign requests to the local server.
        System.setProperty("aws.accessKeyId", "local");
        System.setProperty("aws.secretKey", "local");
        // Port 0 lets the system pick a free port, which url() reads back.
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            posts.add(new String[]{path, exchange.getRequestHeaders().getFirst("Authorization"), new String(exchange.getRequestBody().readAllBytes())});
            // /fail answers 500 so that invoke reaches its status >= 400 branch; every other path
            // answers 204, and -1 means no response body.
            exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 204, -1);
            exchange.close();
        });
        receiver.start();
    }

    static String url(String path) { return "http://127.0.0.1:" + receiver.getAddress().getPort() + path; }

    /** The next post, which went to path with this Authorization, as JSON. */
    static JsonNode post(String path, String auth) throws Exception {
        // The handler queues a post before it answers, and invoke waits for the answer, so by the
        // time a call returns its post is already queued. remove() throws on an empty queue, so a
        // missing webhook fails the test at once instead of hanging.
        String[] post = posts.remove();
        // Path and Authorization are checked together; passing null as auth asserts that no
        // Authorization header was sent.
        assertArrayEquals(new String[]{path, auth}, new String[]{post[0], post[1]});
        return new ObjectMapper().readTree(post[2]);
    }

    /** The provider as Keycloak creates it for the stand-in pool. */
    CognitoMigrationUserStorageProvider provider(String onCredentialsMigrated, String auth) {
        return new CognitoMigrationUserStorageProviderFactory().create(session, model(onCredentialsMigrated, auth));
    }

    /**
     * The datastore mock makes storage lookups through the session, such as
     * UserStoragePrivateUtil.userLocalStorage in sync, reach the local mock.
     */
    UserStorageProviderModel model(String onCredentialsMigrated, String auth) {
        var datastore = mock(LegacyDatastoreProvider.class);
        when(session.getProvider(DatastoreProvider.class)).thenReturn(datastore);
        when(datastore.userLocalStorage()).thenReturn(local);
        when(session.userCredentialManager()).thenReturn(credentials);
        var model = new UserStorageProviderModel();
        model.setId("cognito");
        model.put("region", "us-east-1");
        // The environment variable overrides the server address; otherwise the default local port
        // 9229 is used.
        model.put("endpoint", System.getenv().getOrDefault("COGNITO_ENDPOINT", "http://127.0.0.1:9229"));
        model.put("userPoolId", "local_migration");
        model.put("clientId", "keycloak");
        model.put("onAccountCreated", url("/created"));
        // onAccountCreated is fixed to /created, while onCredentialsMigrated and auth vary per
        // test; passing "" exercises the factory's empty-to-null rule.
        model.put("onCredentialsMigrated", onCredentialsMigrated);
        model.put("auth", auth);
        return model;
    }

    /**
     * id and username are the same because an imported user is created under its Cognito sub.
     */
    UserModel user(String id) {
        UserModel user = mock(UserModel.class);
        when(user.getId()).thenReturn(id);
        when(user.getUsername()).thenReturn(id);
        return user;
    }

    @Test void lookupByEmailImportsTheUserAndPostsAccountCreated() throws Exception {
        UserModel user = user(SUB + 1);
        // addUser is stubbed for the sub, not the email, because the lookup by email creates the
        // local user under the sub.
        when(local.addUser(realm, SUB + 1)).thenReturn(user);
        assertSame(user, provider(url("/migrated"), "secret").getUserByEmail(realm, "alice@example.com"));
        verify(user).setEmail("alice@example.com");
        verify(user).setFederationLink("cognito");
        JsonNode payload = post("/created", "secret");
        // The created webhook body is a JSON array of payloads even for one user, and Cognito
        // attributes appear under names prefixed with cognito_.
        assertEquals(1, payload.size());
        assertEquals(SUB + 1, payload.get(0).get("id").asText());
        assertEquals("alice@example.com", payload.get(0).get("attributes").get("cognito_email").asText());
    }

    @Test void lookupImportsNothingForAnUnknownEmailOrAnImportedSub() {
        var provider = provider(url("/migrated"), "secret");
        assertNull(provider.getUserByEmail(realm, "nobody@example.com"));
        // The second lookup finds a user that already carries alice's cognito_sub, so nothing is
        // imported a second time.
        when(local.searchForUserByUserAttributeStream(realm, "cognito_sub", SUB + 1)).thenReturn(Stream.of(mock(UserModel.class)));
        assertNull(provider.getUserByEmail(realm, "alice@example.com"));
        verify(local, never()).addUser(any(), any());
        assertTrue(posts.isEmpty());
    }

    @Test void firstLoginMigratesThePasswordAndPostsCredentialsMigrated() throws Exception {
        UserModel user = user(SUB + 2);
        var password = UserCredentialModel.password("Bob-Pass1");
        // Only bob's real password is accepted by Cognito; after that the same credential is
        // stored in Keycloak and the user is unlinked.
        assertTrue(provider(url("/migrated"), "secret").isValid(realm, user, password));
        verify(credentials).updateCredential(realm, user, password);
        verify(user).setEnabled(true);
        verify(user).setEmailVerified(true);
        verify(user).setAttribute("cognito_email", List.of("bob@example.com"));
        // Clearing the federation link makes the user a plain local Keycloak user after migration.
        verify(user).setFederationLink(null);
        JsonNode payload = post("/migrated", "secret");
        assertEquals(SUB + 2, payload.get("id").asText());
        assertEquals(SUB + 2, payload.get("attributes").get("cognito_sub").asText());
    }

    @Test void loginIsRefusedForAWrongPasswordOrAnotherCredentialType() {
        var provider = provider(url("/migrated"), "secret");
        UserModel user = user(SUB + 2);
        assertFalse(provider.isValid(realm, user, UserCredentialModel.password("wrong")));
        verify(user, never()).setFederationLink(any());
        UserModel otpUser = mock(UserModel.class);
        // An otp credential is refused without touching the user or the credential manager, as
        // verifyNoInteractions checks below.
        assertFalse(provider.isValid(realm, otpUser, new UserCredentialModel(null, "otp", "123456")));
        assertFalse(provider.isConfiguredFor(realm, otpUser, "otp"));
        assertTrue(provider.isConfiguredFor(realm, otpUser, "password"));
        verifyNoInteractions(otpUser, credentials);
        assertTrue(posts.isEmpty());
    }

    @Test void webhookPostsJsonAndAFailureIsOnlyLogged() throws Exception {
        DynamicObject attributes = new DynamicObject();
        attributes._hx_setField("cognito_sub", "s");
        Array headers = Array.ofNative(new Object[]{new Anon5("Authorization", "secret")});
        Webhooks.Webhook_Impl_.invoke(url("/hook"), "POST", headers, new UserPayload(attributes, "id"));
        // The DynamicObject is written as its field map, and the Authorization header comes from
        // the headers array.
        assertEquals("{\"attributes\":{\"cognito_sub\":\"s\"},\"id\":\"id\"}", post("/hook", "secret").toString());
        // The 500 answer is only logged: invoke returns normally, and the request is still
        // recorded.
        Webhooks.Webhook_Impl_.invoke(url("/fail"), "POST", headers, Array.ofNative(new Object[]{}));
        assertEquals("[]", post("/fail", "secret").toString());
        // Nothing listens on port 1, so the connection fails inside invoke and is logged; no post
        // is queued, so none is read.
        Webhooks.Webhook_Impl_.invoke("http://127.0.0.1:1/closed", "POST", headers, Array.ofNative(new Object[]{}));
    }

    @Test void emptyAuthSendsNoAuthorizationAndAnEmptyWebhookIsNotCalled() throws Exception {
        UserModel user = user(SUB + 3);
        when(local.addUser(realm, SUB + 3)).thenReturn(user);
        // With both settings set to "", onCredentialsMigrated is off and no Authorization header
        // is sent.
        var provider = provider("", "");
        assertSame(user, provider.getUserByEmail(realm, "carol@example.com"));
        post("/created", null);
        assertTrue(provider.isValid(realm, user, UserCredentialModel.password("Carol-Pass1")));
        // The successful login posts nothing because the migrated webhook is off.
        assertTrue(posts.isEmpty());
    }

    @Test void dynamicFieldAccessReadsWritesAndReturnsMethodClosures() {
        var provider = provider(url("/migrated"), "secret");
        // _hx_getField reads a public field by reflection and returns the same object.
        assertSame(provider.cognito, provider._hx_getField("cognito"));
        Object webhooks = new Webhooks(null, null, null);
        haxe.root.Reflect.setField(provider, "webhooks", webhooks);
        assertSame(webhooks, provider.webhooks);
        // A method name read as a field gives a closure, and invoke_5 forwards its two arguments
        // to getUserById.
        assertNull(((Function) provider._hx_getField("getUserById")).invoke_5(realm, "id"));
    }

    @Test void twoHundredFiftyNewUsersArePostedInBatchesOfAHundredBeforeReturning() throws Exception {
        // Each addUser call gets its own mock whose id is the username passed in.
        when(local.addUser(any(), any())).thenAnswer(call -> user(call.getArgument(1)));
        Array remoteUsers = Array.ofNative(new Object[]{});
        for (int i = 0; i < 250; i++) {
            StringMap attributes = new StringMap<>();
            attributes.set("sub", "sub-" + i);
            remoteUsers.push(new Anon4(attributes, "user-" + i));
        }
        var result = new SynchronizationResult();
        var webhooks = new Webhooks(url("/created"), null, null);
        assertEquals(250, CognitoMigrationUserStorageProvider.createUsersIfNotExist(local, realm, new ComponentModel(), webhooks, remoteUsers, result).length);
        assertEquals(250, result.getAdded());
        // The 250 users are posted in batches of at most 100, that is 100, 100 and 50. The sizes
        // are sorted so that the check does not depend on which batch arrives first.
        int[] sizes = {post("/created", null).size(), post("/created", null).size(), post("/created", null).size()};
        java.util.Arrays.sort(sizes);
        assertArrayEquals(new int[]{50, 100, 100}, sizes);
        // All three batches were received before createUsersIfNotExist returned.
        assertTrue(posts.isEmpty());
    }

    @Test void syncImportsThePoolOnceAndPostsAccountCreated() throws Exception {
        var sessionFactory = mock(KeycloakSessionFactory.class);
        // runJobInTransaction takes its session from the factory and uses that session's
        // transaction manager, so both are mocked.
        when(sessionFactory.create()).thenReturn(session);
        when(session.getTransactionManager()).thenReturn(mock(KeycloakTransactionManager.class));
        when(session.realms()).thenReturn(mock(RealmProvider.class));
        when(session.realms().getRealm("realm")).thenReturn(realm);
        when(local.addUser(any(), any())).thenAnswer(call -> user(call.getArgument(1)));
        var factory = new CognitoMigrationUserStorageProviderFactory();
        // The pool holds three users, so three are added and announced in a single post.
        assertEquals(3, factory.sync(sessionFactory, "realm", model("", "")).getAdded());
        assertEquals(3, post("/created", null).size());
        // From here on every sub search finds a local user, so the full pass that syncSince runs
        // adds no one and posts nothing.
        when(local.searchForUserByUserAttributeStream(any(), any(), any())).thenAnswer(call -> Stream.of(user("")));
        assertEquals(0, factory.syncSince(null, sessionFactory, "realm", model("", "")).getAdded());
        assertTrue(posts.isEmpty());
    }
}
