/*
 * Gson model of a published item with its steps, keywords and flags, which can be turned into a
 * Workflow. getKeywords builds a display string from the keyword list.
 */
package com.lorbera.workflowtogo.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Togo {
    @SerializedName("id") public int mId;
    @SerializedName("version") public int mVersion;
    @SerializedName("title") public String mTitle;
    @SerializedName("description") public String mDescription;
    @SerializedName("date") public String mDate;
    @SerializedName("scanned") public boolean mIsScanned;
    @SerializedName("keywords") public ArrayList<String> mKeywords;
    @SerializedName("locale") public String mLocale;
    @SerializedName("steps") public ArrayList<Step> mSteps;
    @SerializedName("are_all_steps_mandatory") public boolean areAllStepsMandatory;

    /**
     * Being transient, this flag is skipped by Gson, while roleIdOnFavoritesList below is
     * serialized and defaults to -1.
     */
    public transient boolean mIsOnFavoritesList = false;
    public int roleIdOnFavoritesList = -1;

    public String getKeywords(){
        String keywordsString = "";
        if(mKeywords != null) {
            int i = 0;
            for (String keyword : mKeywords) {
                // Only the last keyword gets no separator, so [a, b, c] gives "a, b, c"; a null or
                // empty list gives an empty string.
                if (i == mKeywords.size() - 1)
                    keywordsString += keyword;
                else
                    keywordsString += keyword + ", ";
                i++;
            }
        }
        return keywordsString;
    }

    public Workflow convertToWorkflow(){
        Workflow w = new Workflow();
        w.mId = mId;
        w.mVersion = mVersion;
        w.mTitle = mTitle;
        w.mDescription = mDescription;
        w.mLocale = mLocale;
        // The Workflow gets the same steps list, so a change made through either object shows in
        // both.
        w.mSteps = mSteps;
        w.areAllStepsMandatory = this.areAllStepsMandatory;
        return w;
    }

}
