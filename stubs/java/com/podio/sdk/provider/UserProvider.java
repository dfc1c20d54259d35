/*
 * A small replacement for the Podio SDK's user provider, written for this project from its
 * callers: the signed-in user (GET user/).
 */
package com.podio.sdk.provider;

import com.podio.sdk.Filter;
import com.podio.sdk.Provider;
import com.podio.sdk.Request;
import com.podio.sdk.domain.User;

public class UserProvider extends Provider {

    public Request<User> getUser() {
        return get(new Filter("user") {
        }, User.class);
    }
}
