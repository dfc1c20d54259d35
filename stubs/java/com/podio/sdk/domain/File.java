/*
 * A small replacement for the Podio SDK's File, written for this project from its callers: an
 * uploaded file, here a profile image, as decoded from Podio's JSON.
 */
package com.podio.sdk.domain;

import com.google.gson.annotations.SerializedName;

public class File {
    @SerializedName("thumbnail_link")
    private String thumbnailLink;

    public String getThumbnailLink() {
        return thumbnailLink;
    }
}
