/*
 * Immutable device registration payload holding the udid, owner, email and a nested DeviceInfo,
 * which Gson serializes under the snake_case keys in the annotations.
 */
package com.lorbera.workflowtogo.model;

import com.google.gson.annotations.SerializedName;

public class Device {
	@SerializedName("udid")
    public final String mUdid;
	
	@SerializedName("device_owner")
    public final String mOwner;
	
	@SerializedName("owner_email")
    public final String mEmail;
	
	@SerializedName("device_info")
	public final DeviceInfo info;
	
	public Device(String udid, String owner, String email, DeviceInfo info) {
		mUdid = udid;
		mOwner = owner;
		mEmail = email;
		this.info = info;
	}
}
