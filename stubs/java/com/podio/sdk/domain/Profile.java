/*
 * A small replacement for the Podio SDK's Profile, written for this project from its callers: a
 * contact (profile_id, name, image) as decoded from Podio's JSON.
 */
package com.podio.sdk.domain;

import com.google.gson.annotations.SerializedName;

public class Profile {
    @SerializedName("profile_id")
    private Long profileId;

    @SerializedName("name")
    private String name;

    @SerializedName("image")
    private File image;

    public Long getId() {
        return profileId;
    }

    public String getName() {
        return name;
    }

    public File getImage() {
        return image;
    }
}
