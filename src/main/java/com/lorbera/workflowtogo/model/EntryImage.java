package com.lorbera.workflowtogo.model;

import com.google.gson.annotations.SerializedName;

//{
	//"binary": "BASE64_image_encoding",
	//"mime_type": "png",
	//"note": "some note here"
//}

public class EntryImage {
	/**
	 * binary holds the image as Base64 text together with its mime type.
	 */
	@SerializedName("binary")
	public String binary;
	
	@SerializedName("mime_type")
	public String mimetype;
	
	@SerializedName("note")
	public String note;
}
