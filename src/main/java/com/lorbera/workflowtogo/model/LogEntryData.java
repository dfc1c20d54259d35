/*
 * Log entry body whose origin is a plain string, alongside the GPS, role and workflow entry data
 * that Gson serializes.
 */
package com.lorbera.workflowtogo.model;

import com.google.gson.annotations.SerializedName;

public class LogEntryData {

    @SerializedName("origin")
    public String origin;

    @SerializedName("gps_coordinates")
    public String gps;

    @SerializedName("role")
    public String role;

    @SerializedName("workflow")
    public WorkflowEntryData workflow;

}
