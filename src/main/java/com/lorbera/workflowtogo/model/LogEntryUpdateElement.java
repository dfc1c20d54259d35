package com.lorbera.workflowtogo.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A single form element result within an update step; options lists the choices and values the
 * selected ones.
 */
public class LogEntryUpdateElement {
	//"id": "string",
	//"label": "string",
	//"type": "single_select",
	//"options": ["string", "string"],
	//"values": ["string", "string"]
	
	@SerializedName("id")
	public String mId;
	
	@SerializedName("label")
	public String mLabel;
	
	@SerializedName("type")
	public String mType;
	
	@SerializedName("options")
	public ArrayList<String> mOptions;
	
	@SerializedName("values")
	public ArrayList<String> mValues;
}
