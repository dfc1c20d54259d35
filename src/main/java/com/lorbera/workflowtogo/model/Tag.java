package com.lorbera.workflowtogo.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Scanned tag as returned by the server, with the workflow it starts.
 */
public class Tag {
    @SerializedName("id") public String mId;
    @SerializedName("note") public String mNote;
    @SerializedName("locations") public ArrayList<String> mLocations;
    @SerializedName("workflow") public Workflow mWorkflow;
}
