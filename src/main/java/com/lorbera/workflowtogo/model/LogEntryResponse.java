/*
 * Server reply to a log entry request, read by Gson: its id, a message and the workflow id.
 */
package com.lorbera.workflowtogo.model;

import com.google.gson.annotations.SerializedName;

public class LogEntryResponse {
	@SerializedName("id")
	public int mId;
	
	@SerializedName("message")
	public String mMessage;
	
	@SerializedName("workflow_id")
	public int mWorkflowId;
}
