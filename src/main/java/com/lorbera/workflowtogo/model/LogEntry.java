package com.lorbera.workflowtogo.model;

import com.google.gson.annotations.SerializedName;

//"started_at": "2012-07-03T19:12:18Z",
//"ended_at": null,
//"id": 1,
//"is_scanned": true,
//"title": "title of workflow"

public class LogEntry {
	@SerializedName("started_at")
	public String mCreateAt;
	
	@SerializedName("ended_at")
	public String mEndedAt;
	
	/**
	 * isCompleted is not mapped by Gson, so it stays true unless set locally.
	 */
	public boolean isCompleted = true;
	
	/**
	 * These fields mirror the log entry list item returned by the server.
	 */
	@SerializedName("id")
	public int mId;
	
	@SerializedName("is_scanned")
	public boolean mIsScanned;
	
	@SerializedName("is_beacon")
	public boolean mIsBeacon;
	
	@SerializedName("title")
	public String mTitle;
}
