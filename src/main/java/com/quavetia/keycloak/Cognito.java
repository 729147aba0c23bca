package com.quavetia.keycloak;

import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.cognitoidp.AWSCognitoIdentityProvider;
import com.amazonaws.services.cognitoidp.AWSCognitoIdentityProviderClientBuilder;
import com.amazonaws.services.cognitoidp.model.*;

import haxe.ds.StringMap;
import haxe.generated.Anon4;
import haxe.root.Array;

import java.util.List;
import java.util.Map;

/** The Cognito user pool that users are migrated from. */
public class Cognito extends haxe.jvm.Object {

    public AWSCognitoIdentityProvider client;
    public String userPoolId;
    public String clientId;

    /** endpoint is null for AWS itself, or the address of a Cognito-compatible server. */
    public Cognito(String region, String endpoint, String userPoolId, String clientId) {
        AWSCognitoIdentityProviderClientBuilder builder = AWSCognitoIdentityProviderClientBuilder.standard();
        if (endpoint != null) {
            builder.setEndpointConfiguration(new EndpointConfiguration(endpoint, region));
        } else {
            builder.setRegion(region);
        }
        this.client = builder.build();
        this.userPoolId = userPoolId;
        this.clientId = clientId;
    }

    /** The user that the email names, or null when the pool has no such user. */
    public AdminGetUserResult get(String email) {
        try {
            return client.adminGetUser(new AdminGetUserRequest().withUserPoolId(userPoolId).withUsername(email));
        } catch (UserNotFoundException e) {
            return null;
        }
    }

    /** The user's attributes when Cognito accepts the password, else null. */
    public StringMap validate(String email, String password) {
        try {
            var result = client.adminInitiateAuth(new AdminInitiateAuthRequest()
                    .withUserPoolId(userPoolId)
                    .withClientId(clientId)
                    .withAuthFlow(AuthFlowType.ADMIN_USER_PASSWORD_AUTH)
                    .withAuthParameters(Map.of("USERNAME", email, "PASSWORD", password)));
            if (result.getAuthenticationResult() == null) {
                return null;
            }
        } catch (NotAuthorizedException | InvalidPasswordException | UserNotFoundException e) {
            return null;
        }
        return attributes(get(email).getUserAttributes());
    }

    /** Every user of the pool, as the remote users that createUsersIfNotExist takes. */
    public Array list() {
        Array users = Array.ofNative(new Object[]{});
        String token = null;
        do {
            ListUsersResult page = client.listUsers(new ListUsersRequest().withUserPoolId(userPoolId).withPaginationToken(token));
            for (UserType user : page.getUsers()) {
                users.push(new Anon4(attributes(user.getAttributes()), user.getUsername()));
            }
            token = page.getPaginationToken();
        } while (token != null);
        return users;
    }

    static StringMap attributes(List<AttributeType> list) {
        StringMap attributes = new StringMap<>();
        for (AttributeType attribute : list) {
            attributes.set(attribute.getName(), attribute.getValue());
        }
        return attributes;
    }
}
