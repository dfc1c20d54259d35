/*
 * A small replacement for the Podio SDK's client provider, written for this project from its
 * callers: signs in with e-mail and password (POST oauth/token); the RestClient keeps the token.
 */
package com.podio.sdk.provider;

import com.podio.sdk.Provider;
import com.podio.sdk.Request;

public class ClientProvider extends Provider {

    public Request<Void> authenticateWithUserCredentials(String username, String password) {
        return client.authenticate(username, password);
    }
}
