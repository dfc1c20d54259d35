/*
 * Tag upload payload with an id, a list of location strings and a note, serialized by Gson and
 * carried in Android parcels. The parcel constructor reads the id, the locations and the note in
 * the same order that writeToParcel writes them.
 */
package com.lorbera.workflowtogo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TagUpload implements Parcelable {
    @SerializedName("id") public String mId;
    @SerializedName("locations") public ArrayList<String> mLocations;
    @SerializedName("note") public String mNote;

    public TagUpload(){}

    private TagUpload(Parcel in) {
        mId = in.readString();
        // readArrayList pairs with the writeList call and returns a new ArrayList of the written
        // strings.
        mLocations = in.readArrayList(String.class.getClassLoader());
        mNote = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mId);
        out.writeList(mLocations);
        out.writeString(mNote);
    }

    public static final Parcelable.Creator<TagUpload> CREATOR
            = new Parcelable.Creator<TagUpload>() {
        public TagUpload createFromParcel(Parcel in) {
            return new TagUpload(in);
        }

        public TagUpload[] newArray(int size) {
            return new TagUpload[size];
        }
    };
}
