/*
 * A small replacement for the Podio SDK's Space, written for this project from its callers: a
 * workspace (space_id, name, url) as decoded from Podio's JSON.
 */
package com.podio.sdk.domain;

import com.google.gson.annotations.SerializedName;

public class Space {
    @SerializedName("space_id")
    private long spaceId;

    @SerializedName("name")
    private String name;

    @SerializedName("url")
    private String url;

    public long getId() {
        return spaceId;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
