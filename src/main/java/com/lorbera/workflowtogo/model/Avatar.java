/*
 * Holds the url field of an avatar object that Gson reads from JSON.
 */
package com.lorbera.workflowtogo.model;

import com.google.gson.annotations.SerializedName;

public class Avatar {
	@SerializedName("url")
	public String mUrl;
}
