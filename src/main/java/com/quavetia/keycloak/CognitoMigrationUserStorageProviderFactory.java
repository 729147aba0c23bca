/*
 * Builds one provider per Keycloak session from the component's string settings, each time with a
 * new Cognito client and a new Webhooks holder, and runs the pool import. sync opens a transaction
 * job, creates a provider on the job's session, lists the whole pool through Cognito.list and
 * passes it, with that provider's webhooks and a shared SynchronizationResult, to
 * CognitoMigrationUserStorageProvider.createUsersIfNotExist, which fills in the counts. Every
 * setting goes through setting(), so an empty field acts as if it were unset.
 */
package com.quavetia.keycloak;

import java.util.Date;
import java.util.List;

import org.keycloak.component.ComponentModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.provider.ProviderConfigurationBuilder;
import org.keycloak.storage.UserStoragePrivateUtil;
import org.keycloak.storage.UserStorageProviderFactory;
import org.keycloak.storage.UserStorageProviderModel;
import org.keycloak.storage.user.ImportSynchronization;
import org.keycloak.storage.user.SynchronizationResult;

/** How Keycloak creates the provider (its id, its settings, one provider a session) and syncs the pool. */
public class CognitoMigrationUserStorageProviderFactory implements UserStorageProviderFactory<CognitoMigrationUserStorageProvider>, ImportSynchronization {

    /**
     * Each name is both the stored key and the label shown in the admin form, and create reads the
     * same keys, so a rename here must be made in both places.
     */
    static final String[] SETTINGS = {"region", "userPoolId", "clientId", "endpoint", "onAccountCreated", "onCredentialsMigrated", "auth"};

    /**
     * Keycloak matches a stored component to its factory by this id, so changing it leaves
     * components that are already configured without a factory.
     */
    @Override public String getId() { return "cognito-migration"; }

    @Override public List<ProviderConfigProperty> getConfigProperties() {
        var builder = ProviderConfigurationBuilder.create();
        for (String name : SETTINGS) {
            // All settings are free text, so an empty string is a possible value; setting() turns
            // it into null.
            builder.property().name(name).label(name).type(ProviderConfigProperty.STRING_TYPE).add();
        }
        return builder.build();
    }

    @Override public CognitoMigrationUserStorageProvider create(KeycloakSession session, ComponentModel model) {
        // A null endpoint makes Cognito use the region's AWS endpoint. A null webhook URL switches
        // that webhook off, and a null auth sends no Authorization header.
        return new CognitoMigrationUserStorageProvider(session, model,
                new Cognito(setting(model, "region"), setting(model, "endpoint"), setting(model, "userPoolId"), setting(model, "clientId")),
                new Webhooks(setting(model, "onAccountCreated"), setting(model, "onCredentialsMigrated"), setting(model, "auth")));
    }

    /** Imports every user of the pool that is not imported yet. */
    @Override public SynchronizationResult sync(KeycloakSessionFactory sessionFactory, String realmId, UserStorageProviderModel model) {
        // The result is created outside the lambda so that the counts written inside the job are
        // still readable after the transaction has ended.
        var result = new SynchronizationResult();
        KeycloakModelUtils.runJobInTransaction(sessionFactory, session -> {
            // The provider is built on the job's session, not on a caller's, so its Cognito client
            // and webhooks belong to this transaction.
            var provider = create(session, model);
            // list() pages through the pool until there is no pagination token, so the whole pool
            // is held in memory before any user is imported.
            CognitoMigrationUserStorageProvider.createUsersIfNotExist(UserStoragePrivateUtil.userLocalStorage(session), session.realms().getRealm(realmId), model,
                    provider.webhooks, provider.cognito.list(), result);
        });
        return result;
    }

    /** The same as sync, since Cognito cannot list the users changed since a date. */
    @Override public SynchronizationResult syncSince(Date lastSync, KeycloakSessionFactory sessionFactory, String realmId, UserStorageProviderModel model) {
        // lastSync is ignored, so each periodic run walks the whole pool again.
        return sync(sessionFactory, realmId, model);
    }

    /** A setting left empty is null, which turns it off. */
    static String setting(ComponentModel model, String name) {
        // model.get gives null for a key that was never set.
        String value = model.get(name);
        // Only "" is folded into null: a value of " " is not empty and is returned unchanged.
        return value == null || value.isEmpty() ? null : value;
    }
}
