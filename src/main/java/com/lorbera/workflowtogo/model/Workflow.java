/*
 * Workflow model read from JSON by Gson and passed between Android components as a Parcelable,
 * with a conversion to Togo and a helper that opens a MainActivity page. The parcel constructor
 * reads fields in exactly the order writeToParcel writes them, ending with the mandatory flag as
 * one byte.
 */
package com.lorbera.workflowtogo.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.lorbera.workflowtogo.MainActivity;

import java.util.ArrayList;

public class Workflow implements Parcelable {
    @SerializedName("id") public int mId;
    @SerializedName("version") public int mVersion;
    @SerializedName("title") public String mTitle;
    @SerializedName("description") public String mDescription;
    @SerializedName("locale") public String mLocale;
    @SerializedName("steps") public ArrayList<Step> mSteps;
    @SerializedName("are_all_steps_mandatory") public boolean areAllStepsMandatory;
    @SerializedName("step_count")  public int mStepCount;

    public Workflow(){}

    private Workflow(Parcel in) {
        mId = in.readInt();
        mVersion = in.readInt();
        mTitle = in.readString();
        mDescription = in.readString();
        mLocale = in.readString();
        // Steps come back as a list built with the Step class loader, matching writeList on the
        // writer side.
        mSteps = in.readArrayList(Step.class.getClassLoader());
        mStepCount = in.readInt();
        // Any nonzero byte reads as true; the writer only emits 1 or 0.
        areAllStepsMandatory = in.readByte() != 0;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mId);
        out.writeInt(mVersion);
        out.writeString(mTitle);
        out.writeString(mDescription);
        out.writeString(mLocale);
        out.writeList(mSteps);
        out.writeInt(mStepCount);
        out.writeByte((byte) (areAllStepsMandatory ? 1 : 0));
    }

    public static final Parcelable.Creator<Workflow> CREATOR
            = new Parcelable.Creator<Workflow>() {
        public Workflow createFromParcel(Parcel in) {
            return new Workflow(in);
        }

        public Workflow[] newArray(int size) {
            return new Workflow[size];
        }
    };

    /**
     * Copies the shared fields, but mStepCount has no counterpart, and the Togo's date, keywords
     * and scanned flag stay at their defaults; the steps list is shared rather than copied.
     */
    public Togo convertToTogo(){
        Togo t = new Togo();
        t.mId = mId;
        t.mVersion = mVersion;
        t.mTitle = mTitle;
        t.mDescription = mDescription;
        t.mLocale = mLocale;
        t.mSteps = mSteps;
        t.areAllStepsMandatory = this.areAllStepsMandatory;
        return t;
    }

    /**
     * With a null context nothing happens; otherwise it starts MainActivity with page id 7 and the
     * entry under key data, then finishes the caller, so the context must be an Activity.
     */
    public void prepareForDetails(Context context, LogEntryCreate logEntryCreate){
        if(context != null) {
            Intent i = new Intent(context, MainActivity.class);
            i.putExtra("PAGE_ID", 7);
            i.putExtra("data", logEntryCreate);

            context.startActivity(i);
            ((Activity) context).finish();
        }
    }

}
