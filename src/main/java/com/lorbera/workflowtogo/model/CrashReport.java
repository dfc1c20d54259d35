/*
 * Immutable crash report body whose three fields Gson writes under the keys auth_key, subject and
 * report.
 */
package com.lorbera.workflowtogo.model;

import com.google.gson.annotations.SerializedName;

public class CrashReport {
	@SerializedName("auth_key")
    public final String auth_key;
	
	@SerializedName("subject")
    public final String subject;
	
	@SerializedName("report")
    public final String report;
	
	public CrashReport(String auth_key, String subject, String report) {
		this.auth_key = auth_key;
		this.subject = subject;
		this.report = report;
	}
}
