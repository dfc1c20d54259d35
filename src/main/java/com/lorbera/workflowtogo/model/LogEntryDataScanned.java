/*
 * Same log entry body as LogEntryData, with the origin given as a nested TagOrigin object.
 */
package com.lorbera.workflowtogo.model;

import com.google.gson.annotations.SerializedName;

public class LogEntryDataScanned {

    @SerializedName("origin")
    public TagOrigin origin;

    @SerializedName("gps_coordinates")
    public String gps;

    @SerializedName("role")
    public String role;

    @SerializedName("workflow")
    public WorkflowEntryData workflow;

}
