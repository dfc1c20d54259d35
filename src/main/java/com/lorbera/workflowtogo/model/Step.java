package com.lorbera.workflowtogo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One step of a workflow as returned by the server: a page shown by its url. mWasVisited and
 * mHasLoaded are runtime state of a run; Gson skips them, the Parcel carries them.
 */
public class Step implements Parcelable {
    @SerializedName("title") public String mTitle;
    @SerializedName("url") public String mUrl;
    @SerializedName("is_shareable") public boolean isShareable;
    @SerializedName("shareable_url") public String shareableUrl;

    public transient boolean mWasVisited = false;
    public transient boolean mHasLoaded = false;

    public Step(){}

    private Step(Parcel in) {
        mTitle = in.readString();
        mUrl = in.readString();
        isShareable = in.readByte() != 0;
        shareableUrl = in.readString();
        mWasVisited = in.readByte() != 0;
        mHasLoaded = in.readByte() != 0;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mTitle);
        out.writeString(mUrl);
        out.writeByte((byte) (isShareable ? 1 : 0));
        out.writeString(shareableUrl);
        out.writeByte((byte) (mWasVisited ? 1 : 0));
        out.writeByte((byte) (mHasLoaded ? 1 : 0));
    }

    public static final Parcelable.Creator<Step> CREATOR
            = new Parcelable.Creator<Step>() {
        public Step createFromParcel(Parcel in) {
            return new Step(in);
        }

        public Step[] newArray(int size) {
            return new Step[size];
        }
    };
}
