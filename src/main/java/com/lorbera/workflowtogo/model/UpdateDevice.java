/*
 * Immutable Gson request body carrying the device owner, the owner email and the device info, all
 * set once in the constructor.
 */
package com.lorbera.workflowtogo.model;

import com.google.gson.annotations.SerializedName;

public class UpdateDevice {
    @SerializedName("device_owner") public final String mOwner;
    @SerializedName("owner_email") public final String mEmail;
    @SerializedName("device_info") public final DeviceInfo info;

    public UpdateDevice(String owner, String email, DeviceInfo info){
        this.mOwner = owner;
        this.mEmail = email;
        this.info = info;
    }
}
