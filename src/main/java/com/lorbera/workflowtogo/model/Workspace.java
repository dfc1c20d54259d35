package com.lorbera.workflowtogo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Podio workspace of an integration; the app caches the ones it found with Gson and hands one to
 * the task dialogs in a Bundle.
 */
public class Workspace implements Parcelable {
    @SerializedName("id") public long id;
    @SerializedName("name") public String name;
    @SerializedName("url") public String url;

    public Workspace(){}

    private Workspace(Parcel in) {
        id = in.readLong();
        name = in.readString();
        url = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(name);
        out.writeString(url);
    }

    public static final Parcelable.Creator<Workspace> CREATOR
            = new Parcelable.Creator<Workspace>() {
        public Workspace createFromParcel(Parcel in) {
            return new Workspace(in);
        }

        public Workspace[] newArray(int size) {
            return new Workspace[size];
        }
    };
}
