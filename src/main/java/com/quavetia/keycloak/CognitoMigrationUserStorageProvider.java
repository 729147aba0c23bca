/*
 * Lets Keycloak take over users from an AWS Cognito user pool one at a time. getUserByEmail asks
 * Cognito for the account and, if it is found, creates a local Keycloak user through
 * createUsersIfNotExist. That user stores each Cognito attribute with a "cognito_" prefix and is
 * linked to this provider component. When a password is later checked, isValid verifies it against
 * Cognito, then stores it as a local credential, copies the attributes again, clears the
 * federation link and posts an onCredentialsMigrated webhook. createUsersIfNotExist also takes an
 * optional SynchronizationResult, and it posts onAccountCreated webhooks in batches of 100 on
 * background threads, waiting on one shared Lock until every batch has released it.
 */
package com.quavetia.keycloak;

import com.amazonaws.services.cognitoidp.model.AdminGetUserResult;
import com.amazonaws.services.cognitoidp.model.AttributeType;

import haxe.Log;
import haxe.ds.StringMap;
import haxe.generated.Anon1;
import haxe.generated.Anon4;
import haxe.generated.Anon5;
import haxe.jvm.DynamicObject;
import haxe.jvm.EmptyConstructor;
import haxe.jvm.Function;
import haxe.jvm.Jvm;
import haxe.jvm.annotation.ClassReflectionInformation;
import haxe.root.Array;
import haxe.root.Reflect;

import java.util.Collections;
import java.util.Iterator;

import org.keycloak.component.ComponentModel;
import org.keycloak.credential.CredentialInput;
import org.keycloak.credential.CredentialInputValidator;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserProvider;
import org.keycloak.models.credential.PasswordCredentialModel;
import org.keycloak.storage.UserStoragePrivateUtil;
import org.keycloak.storage.UserStorageProvider;
import org.keycloak.storage.user.SynchronizationResult;
import org.keycloak.storage.user.UserLookupProvider;

import sys.thread.Lock;

@ClassReflectionInformation(hasSuperClass = false)
public class CognitoMigrationUserStorageProvider extends haxe.jvm.Object implements UserStorageProvider,
UserLookupProvider, CredentialInputValidator {

    /**
     * Set by the four-argument constructor or through _hx_setField; session supplies the local
     * user storage and credential manager used during migration.
     */
    public KeycloakSession session;
    public ComponentModel model;
    public Cognito cognito;
    /**
     * Either a Webhooks instance or any object with onCredentialsMigrated, onAccountCreated and
     * auth fields; each use reads them directly or by field name, so both forms work.
     */
    public Object webhooks;


    public CognitoMigrationUserStorageProvider(KeycloakSession session, ComponentModel model, Cognito cognito, Object webhooks) {
        this.cognito = cognito;
        this.session = session;
        this.model = model;
        this.webhooks = webhooks;
    }

    /**
     * Leaves all four fields null until they are assigned, for example through _hx_setField.
     */
    public CognitoMigrationUserStorageProvider(EmptyConstructor constructor) {}

    /**
     * Lifecycle and removal hooks do nothing, since this provider keeps no state of its own to
     * release or clean up.
     */
    @Override public void close() {}
    @Override public void preRemove(RealmModel realm) {}
    @Override public void preRemove(RealmModel realm, RoleModel role) {}
    @Override public void preRemove(RealmModel realm, GroupModel group) {}

    /**
     * Depends only on the credential type, so every user counts as configured for passwords,
     * whatever has been migrated.
     */
    @Override public boolean isConfiguredFor(RealmModel realm, UserModel user, String credentialType) {
        return this.supportsCredentialType(credentialType);
    }
    /**
     * The Keycloak username is sent to Cognito as the email, and a null attribute map means
     * Cognito rejected the password. Nothing local is changed until that check succeeds.
     */
    @Override public boolean isValid(RealmModel realm, UserModel user, CredentialInput input) {
        if (!this.supportsCredentialType(input.getType())) {
            return false;
        }

        String email = user.getUsername();
        String password = input.getChallengeResponse();

        StringMap attributes = cognito.validate(email, password);
        if (attributes == null) {
            return false;
        }

        // migrate the user credentials to keycloak
        session.userCredentialManager().updateCredential(realm, user, input);

        // enable the user so that the user can login with keycloak
        user.setEnabled(true);

        // migrate the user attributes so that we won't have to look it up in the future
        user.setEmailVerified("true".equals(attributes.get("email_verified")));
        // Each attribute becomes a single-value list under a prefixed key; for example sub "abc"
        // becomes cognito_sub ["abc"], the key createUsersIfNotExist searches to spot users it
        // already imported.
        Iterator keys = attributes.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            String val = (String) attributes.get(key);
            user.setAttribute("cognito_" + key, Collections.singletonList(val));
        }
        // Undoes the link to this component set at import, so the user now stands on the locally
        // stored credential and attributes.
        user.setFederationLink(null);

        // trigger a webhook to notify that the user had migrated their account
        String onCredentialsMigrated = (String) (webhooks instanceof Webhooks ? ((Webhooks)webhooks).onCredentialsMigrated : Jvm.readField(webhooks, "onCredentialsMigrated"));
        // With no onCredentialsMigrated URL the migration still succeeds; only the notification is
        // skipped.
        if (onCredentialsMigrated != null) {
            // Headers start empty, and the Authorization header is added only when auth is set and
            // not blank.
            Array headers = Array.ofNative(new Object[]{});
            String auth = (String) (webhooks instanceof Webhooks ? ((Webhooks)webhooks).auth : Jvm.readField(webhooks, "auth"));
            if (auth != null && !auth.isEmpty()) {
                headers.push(new Anon5("Authorization", auth));
            }
            String id = user.getId();
            // Unlike the user attributes, the payload fields hold the raw values rather than
            // single-value lists, under the same "cognito_" names.
            Object attr = new DynamicObject();

            Iterator fields = attributes.keys();
            while (fields.hasNext()) {
                String f = (String) fields.next();
                Reflect.setField(attr, "cognito_" + f, attributes.get(f));
            }
            // Runs on the calling thread before isValid returns true, unlike the account-created
            // webhooks, which go out on separate threads.
            Webhooks.Webhook_Impl_.invoke(onCredentialsMigrated, "POST", headers, new UserPayload(attr, id));
        }
        return true;
    }

    @Override public boolean supportsCredentialType(String credentialType) {
        return PasswordCredentialModel.TYPE.equals(credentialType);
    }

    /**
     * A null Cognito response means no such account, and null is returned without touching local
     * storage.
     */
    @Override public UserModel getUserByEmail(RealmModel realm, String email) {
        // query cognito to get the user attributes
        AdminGetUserResult response = this.cognito.get(email);

        if (response == null) {
            return null;
        }

        UserProvider localStorage = UserStoragePrivateUtil.userLocalStorage(this.session);
        StringMap attributes = new StringMap<>();
        // Attributes go into a map keyed by name, so a repeated name keeps the last value.
        for (AttributeType attribute : response.getUserAttributes()) {
            attributes.set(attribute.getName(), attribute.getValue());
        }

        // create a corresponding user in keycloak
        var user = (UserModel) createUsersIfNotExist(
                localStorage,
                realm,
                this.model,
                webhooks,
                Array.ofNative(new Object[]{
                        new Anon4(attributes, response.getUsername())
                }),
                null
        ).__get(0);

        // createUsersIfNotExist returns only the users it newly created, in input order; element 0
        // is the one built from this single lookup.
        return user;
    }

    /**
     * Overloads with the arguments swapped simply forward to the interface methods.
     */
    public UserModel getUserByEmail(String email, RealmModel realm) { return getUserByEmail(realm, email); }

    /**
     * Always null, so lookups by id or username never find a user through this provider; only the
     * email lookup imports.
     */
    @Override public UserModel getUserById(RealmModel realm, String id) { return null; }

    public UserModel getUserById(String id, RealmModel realm) { return getUserById(realm, id); }

    @Override public UserModel getUserByUsername(RealmModel realm, String username) { return null; }

    public UserModel getUserByUsername(String username, RealmModel realm) { return getUserByUsername(realm, username); }

    /**
     * Each remote user must carry an attributes map holding "sub" and a username, either as Anon4
     * or as any object read by field name. syncResult may be null; when given, it is bumped once
     * per created user. Returns the new UserModels, and it does not return until every webhook
     * batch has finished.
     */
    public static Array createUsersIfNotExist(UserProvider localStorage, RealmModel realm, ComponentModel model, Object webhooks, Array remoteUsers, SynchronizationResult syncResult) {
        // check if a user exists,
        // if not, create a new user in keycloak
        Log.trace.invoke_5("createUsersIfNotExist " + remoteUsers.length,
                new Anon1("com.quavetia.keycloak.CognitoMigrationUserStorageProvider",
                        "src/haxe/com/quavetia/keycloak/CognitoMigrationUserStorageProvider.hx", 145,
                        "createUsersIfNotExist"));
        // savedUsers gathers the webhook payloads and users gathers the created models; both grow
        // only for users not yet imported.
        var savedUsers = Array.ofNative(new Object[]{});
        var users = Array.ofNative(new UserModel[]{});

        int index = 0;
        while (index < remoteUsers.length) {
            Object remoteUser = remoteUsers.__get(index);
            index++;
            StringMap attributes;
            if ((remoteUser instanceof Anon4)) {
                Anon4 typedUser = (Anon4)remoteUser;
                attributes = typedUser.attributes;
            } else {
                attributes = (StringMap) Jvm.readField(remoteUser, "attributes");
            }
            // A remote user counts as imported when any local user in the realm has cognito_sub
            // equal to its sub, so running this again does not duplicate accounts.
            var non_imported_user = localStorage
                    .searchForUserByUserAttributeStream(realm, "cognito_sub", (String) attributes.get("sub"))
                    .count() == 0;

            if (non_imported_user) {
                // add the user to keycloak
                if (syncResult != null) {
                    syncResult.increaseAdded();
                }
                String username;
                if ((remoteUser instanceof Anon4)) {
                    Anon4 typedUser = (Anon4)remoteUser;
                    username = typedUser.username;
                } else {
                    username = (String) Jvm.readField(remoteUser, "username");
                }
                var local_user = localStorage.addUser(realm, username);
                users.push(local_user);

                // Email is set only when Cognito returned an email attribute.
                var email = attributes.get("email");
                if (email != null) {
                    local_user.setEmail((String) email);
                }

                Iterator keys = attributes.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String val = (String) attributes.get(key);
                    local_user.setAttribute("cognito_" + key, Collections.singletonList(val));
                }

                // link the user to the storage provider
                local_user.setFederationLink(model.getId());

                // queue a webhook payload for the imported user
                Log.trace.invoke_5("add webhook payload " + local_user.getId(),
                        new Anon1("com.quavetia.keycloak.CognitoMigrationUserStorageProvider",
                                "src/haxe/com/quavetia/keycloak/CognitoMigrationUserStorageProvider.hx", 167,
                                "createUsersIfNotExist"));
                var id = local_user.getId();
                Object attr = new DynamicObject();

                Iterator fields = attributes.keys();
                while (fields.hasNext()) {
                    String f = (String) fields.next();
                    Reflect.setField(attr, "cognito_" + f, attributes.get(f));
                }
                // The payload carries the new local id so the receiver can match the Keycloak user
                // to its Cognito attributes.
                savedUsers.push(new UserPayload(attr, id));
            }
        }

        // notify webhook that users were created

        var done = new Lock();
        int i = 0;

        // perform requests 100 at a time

        int tasks = (int) Math.ceil(savedUsers.length / 100.0);
        // The task count is the number of payloads divided by 100, rounded up: 250 payloads give 3
        // tasks and 0 give 0, in which case no thread starts and nothing is awaited.
        Log.trace.invoke_5("invoking " + tasks + " webhook(s)",
                new Anon1("com.quavetia.keycloak.CognitoMigrationUserStorageProvider",
                        "src/haxe/com/quavetia/keycloak/CognitoMigrationUserStorageProvider.hx", 183,
                        "createUsersIfNotExist"));
        // Each task gets its own thread, and each thread releases the shared lock exactly once
        // when it finishes.
        while (i < tasks) {
            int batch = i++;

            // This batch covers payload indices [batch*100, (batch+1)*100). The last batch holds the
            // remainder, e.g. indices 200..249 for 250 users.
            var payload = savedUsers.slice(batch * 100, (batch + 1) * 100);

            sys.thread.Thread.HaxeThread.create(new CognitoMigrationUserStorageProvider.Closure_createUsersIfNotExist_0(webhooks, payload, done), false);
        }

        i = 0;
        // Waits once per task, so the method returns only after as many releases as there are
        // threads. The "done" trace is logged before its wait and counts releases, not any
        // particular batch.
        while (i < tasks) {
            int batch = i++;

            Log.trace.invoke_5("webhook " + batch + " done",
                    new Anon1("com.quavetia.keycloak.CognitoMigrationUserStorageProvider",
                            "src/haxe/com/quavetia/keycloak/CognitoMigrationUserStorageProvider.hx", 206,
                            "createUsersIfNotExist"));

            // A null timeout makes the wait block with no time limit.
            done.wait((Double) null);
        }

        return users;
    }

    /**
     * Resolves access by name at runtime: data fields return their values, and method names return
     * closures bound to the listed parameter types. For preRemove that is the single-RealmModel
     * overload, and for the lookups the (RealmModel, String) forms. Null or unknown names go to
     * the superclass.
     */
    @Override
    public Object _hx_getField(String name) {
        if (name != null) {
            switch (name) {
                case "preRemove":
                    return Jvm.readFieldClosure(this, "preRemove", new Class[]{RealmModel.class});
                case "getUserByUsername":
                    return Jvm.readFieldClosure(this, "getUserByUsername", new Class[]{RealmModel.class, String.class});
                case "webhooks":
                    return webhooks;
                case "getUserByEmail":
                    return Jvm.readFieldClosure(this, "getUserByEmail", new Class[]{RealmModel.class, String.class});
                case "isConfiguredFor":
                    return Jvm.readFieldClosure(this, "isConfiguredFor",
                            new Class[]{RealmModel.class, UserModel.class, String.class});
                case "close":
                    return Jvm.readFieldClosure(this, "close", new Class[0]);
                case "model":
                    return model;
                case "cognito":
                    return cognito;
                case "supportsCredentialType":
                    return Jvm.readFieldClosure(this, "supportsCredentialType", new Class[]{String.class});
                case "getUserById":
                    return Jvm.readFieldClosure(this, "getUserById", new Class[]{RealmModel.class, String.class});
                case "session":
                    return session;
                case "isValid":
                    return Jvm.readFieldClosure(this, "isValid",
                            new Class[]{RealmModel.class, UserModel.class, CredentialInput.class});
                default:
                    break;
            }
        }
        return super._hx_getField(name);
    }

    /**
     * Only the four data fields can be assigned here, and each value is cast to its field's type,
     * so a value of the wrong type throws ClassCastException. There is no null check, so switching
     * on a null name throws NullPointerException.
     */
    @Override
    public void _hx_setField(String name, Object value) {
        switch (name) {
            case "webhooks":
                webhooks = value;
                break;
            case "model":
                model = (ComponentModel) value;
                break;
            case "cognito":
                cognito = (Cognito) value;
                break;
            case "session":
                session = (KeycloakSession) value;
                break;
            default:
                super._hx_setField(name, value);
                break;
        }
    }

    /**
     * Background task for one batch of account-created payloads: it posts the whole batch in a
     * single request, if an onAccountCreated URL is configured, and then signals the shared lock.
     */
    public static final class Closure_createUsersIfNotExist_0 extends Function implements Runnable {

        public Closure_createUsersIfNotExist_0(Object webhooks, Array payloads, Lock lock) {

            super();

            this.webhooks = webhooks;
            this.payloads = payloads;
            this.lock = lock;
        }

        /**
         * Fixed at construction, so each thread works on its own slice of payloads while sharing
         * the webhooks config and the lock.
         */
        public final Object webhooks;

        public final Array payloads;

        public final Lock lock;

        @Override
        public void invoke_2() {
            {
                // The URL and auth are read on the worker thread when the task runs, not when it
                // is created.
                String onAccountCreated = (String) (webhooks instanceof Webhooks ? ((Webhooks)webhooks).onAccountCreated : Jvm.readField(webhooks, "onAccountCreated"));

                if (onAccountCreated != null) {
                    Array headers = Array.ofNative(new Object[]{});

                    String auth = (String) (webhooks instanceof Webhooks ? ((Webhooks)webhooks).auth : Jvm.readField(webhooks, "auth"));

                    if (auth != null && !auth.isEmpty()) {
                        headers.push(new Anon5("Authorization", auth));
                    }
                    // Posts the batch array, up to 100 UserPayloads, as the request body.
                    Webhooks.Webhook_Impl_.invoke(onAccountCreated, "POST", headers, payloads);
                }
            }
            // Placed outside the URL check so the lock is released even when no webhook is
            // configured; otherwise createUsersIfNotExist would wait forever for this batch.
            lock.release();
        }

        @Override
        public void run() {
            // Both entry points, thread run and function invocation, go through invoke_2; invoke_3
            // returns null because the task produces no value.
            this.invoke_2();
        }

        @Override
        public Object invoke_3() {
            this.invoke_2();

            return null;
        }

    }
}
