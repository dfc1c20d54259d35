/*
 * Gson model of a workflow entry: id, version, texts, step count and a list of StepEntryData, each
 * step carrying its own elements, note and image.
 */
package com.lorbera.workflowtogo.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class WorkflowEntryData {
    @SerializedName("id") public int mId;
    @SerializedName("version") public int mVersion;
    @SerializedName("title") public String mTitle;
    @SerializedName("description") public String mDescription;
    @SerializedName("locale") public String mLocale;
    @SerializedName("steps") public ArrayList<StepEntryData> mSteps;
    @SerializedName("step_count") public int mStepCount;
}
