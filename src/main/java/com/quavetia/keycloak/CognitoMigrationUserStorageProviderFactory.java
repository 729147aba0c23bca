package com.quavetia.keycloak;

import java.util.List;

import org.keycloak.component.ComponentModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.provider.ProviderConfigurationBuilder;
import org.keycloak.storage.UserStorageProviderFactory;

/** How Keycloak creates the provider: its id, its settings and one provider a session. */
public class CognitoMigrationUserStorageProviderFactory implements UserStorageProviderFactory<CognitoMigrationUserStorageProvider> {

    static final String[] SETTINGS = {"region", "userPoolId", "clientId", "endpoint", "onAccountCreated", "onCredentialsMigrated", "auth"};

    @Override public String getId() { return "cognito-migration"; }

    @Override public List<ProviderConfigProperty> getConfigProperties() {
        var builder = ProviderConfigurationBuilder.create();
        for (String name : SETTINGS) {
            builder.property().name(name).label(name).type(ProviderConfigProperty.STRING_TYPE).add();
        }
        return builder.build();
    }

    @Override public CognitoMigrationUserStorageProvider create(KeycloakSession session, ComponentModel model) {
        return new CognitoMigrationUserStorageProvider(session, model,
                new Cognito(setting(model, "region"), setting(model, "endpoint"), setting(model, "userPoolId"), setting(model, "clientId")),
                new Webhooks(setting(model, "onAccountCreated"), setting(model, "onCredentialsMigrated"), setting(model, "auth")));
    }

    /** A setting left empty is null, which turns it off. */
    static String setting(ComponentModel model, String name) {
        String value = model.get(name);
        return value == null || value.isEmpty() ? null : value;
    }
}
