/*
 * Wraps a single TagUpload under the JSON key tag and carries it through Android parcels.
 */
package com.lorbera.workflowtogo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TagOrigin implements Parcelable {
    @SerializedName("tag") public TagUpload mTag;

    public TagOrigin(){}

    /**
     * Reading needs a class loader to recreate the nested Parcelable; writeToParcel writes only
     * this one field, so the parcel holds nothing else.
     */
    private TagOrigin(Parcel in) {
        mTag = in.readParcelable(Tag.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(mTag, flags);
    }

    public static final Parcelable.Creator<TagOrigin> CREATOR
            = new Parcelable.Creator<TagOrigin>() {
        public TagOrigin createFromParcel(Parcel in) {
            return new TagOrigin(in);
        }

        public TagOrigin[] newArray(int size) {
            return new TagOrigin[size];
        }
    };
}
