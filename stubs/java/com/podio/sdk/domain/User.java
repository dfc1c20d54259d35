/*
 * A small replacement for the Podio SDK's User, written for this project from its callers: the
 * signed-in user (its user_id) as decoded from Podio's JSON.
 */
package com.podio.sdk.domain;

import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("user_id")
    private long userId;

    public long getUserId() {
        return userId;
    }
}
