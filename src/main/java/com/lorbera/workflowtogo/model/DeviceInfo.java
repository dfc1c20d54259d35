/*
 * Immutable description of the device, sent as JSON with the screen size as integers and the GPS
 * state as a string.
 */
package com.lorbera.workflowtogo.model;

import com.google.gson.annotations.SerializedName;

public class DeviceInfo {
	@SerializedName("os")
	public final String os;
	
	@SerializedName("version")
	public final String version;
	
	@SerializedName("product")
	public final String product;
	
	@SerializedName("screen_width")
	public final int width;
	
	@SerializedName("screen_height")
	public final int height;
	
	@SerializedName("gps_enabled")
	public final String gps;
	
	public DeviceInfo(String os, String version, String product, int width, int height, String gps) {
		this.os = os;
		this.version = version;
		this.product = product;
		this.width = width;
		this.height = height;
		this.gps = gps;
	}
	
	@Override
	public String toString() {
		// Space-separated values in field order, so a width of 720 and a height of 1280 give "...
		// 720 1280" followed by the gps text.
		return os + " " + version + " " + product + " " + width + " " + height + " " + gps;
	}
}
