/*
 * Holds one step of a log entry update, mapped to JSON by Gson through the serialized names and
 * passed between Android components as a Parcelable. The parcel constructor reads the id, title,
 * note and image in the same order that writeToParcel writes them.
 */
package com.lorbera.workflowtogo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class LogEntryUpdateStep implements Parcelable {
    @SerializedName("title") public String mTitle;
    @SerializedName("elements") public String mElements;
    @SerializedName("original_id") public int mId;
    @SerializedName("attachment_note") public String mAttachmentNote;
    @SerializedName("attachment_image") public Photo mAttachmentImage;

    public LogEntryUpdateStep(){}

    public LogEntryUpdateStep(String title){
        this.mTitle = title;
    }

    /**
     * Reads must mirror writeToParcel exactly: swapping the two readString calls would put the
     * note into the title without any error.
     */
    private LogEntryUpdateStep(Parcel in) {
        this.mId = in.readInt();
        this.mTitle = in.readString();
        this.mAttachmentNote = in.readString();
        // The Photo class loader lets the parcel rebuild the nested Photo instance.
        this.mAttachmentImage = in.readParcelable(Photo.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mId);
        out.writeString(mTitle);
        out.writeString(mAttachmentNote);
        out.writeParcelable(mAttachmentImage, flags);
    }

    public static final Parcelable.Creator<LogEntryUpdateStep> CREATOR
            = new Parcelable.Creator<LogEntryUpdateStep>() {
        public LogEntryUpdateStep createFromParcel(Parcel in) {
            return new LogEntryUpdateStep(in);
        }

        public LogEntryUpdateStep[] newArray(int size) {
            return new LogEntryUpdateStep[size];
        }
    };
}
