/*
 * Organization record read from JSON by Gson, with a helper that turns the blocked flag into a
 * string code.
 */
package com.lorbera.workflowtogo.model;

import com.google.gson.annotations.SerializedName;

public class Organization {
    @SerializedName("id") public int mId;
    @SerializedName("device_owner") public String mOwner;
    @SerializedName("owner_email") public String mEmail;
    @SerializedName("name") public String mName;
    @SerializedName("avatar") public Avatar mAvatar;
    @SerializedName("is_blocked") public boolean mIsBlocked;

    /**
     * Returns "200" when blocked, otherwise "-1".
     */
    public String checkIsBlocked(){
        return mIsBlocked ? "200" : "-1";
    }

}
