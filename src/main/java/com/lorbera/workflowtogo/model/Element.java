package com.lorbera.workflowtogo.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

//{
//    "label": "st",
//	 "image": {
//	         "url": "",
//	         "s3_path": "",
//	         "mime_type": "png"
//	     },
//    "text_area_lines": 0,
//    "values": []
//},

public class Element {
	/**
	 * Only the label and values are mapped; the other JSON keys are ignored by Gson.
	 */
	@SerializedName("label")
	public String label;
	
	@SerializedName("values")
	public ArrayList<String> values;
}
