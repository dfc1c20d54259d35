package com.lorbera.workflowtogo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Progress update for a log entry: the end time plus the per-step results.
 */
public class LogEntryUpdate implements Parcelable {
	
	public LogEntryUpdate() {}
	
	private LogEntryUpdate(Parcel in) {
    	this.endedAt = in.readString();
    	// The list must exist before readTypedList fills it, so an unparcelled update never has
    	// null steps.
    	this.mSteps = new ArrayList<LogEntryUpdateStep>();
    	in.readTypedList(this.mSteps, LogEntryUpdateStep.CREATOR);
    }

    public static final Parcelable.Creator<LogEntryUpdate> CREATOR = new Parcelable.Creator<LogEntryUpdate>() {
        public LogEntryUpdate createFromParcel(Parcel in) {
            return new LogEntryUpdate(in);
        }

        public LogEntryUpdate[] newArray(int size) {
            return new LogEntryUpdate[size];
        }
    };
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.endedAt);
		// A null mSteps is written as a null list, but reading it back always yields an empty
		// list.
		out.writeTypedList(this.mSteps);
    }
	
	// Last-Changed-At: "2012-07-03T19:12:18Z",

    // "ended_at": "2012-07-03T19:12:18Z",

    // "identifier": "string",

    // "steps": [{step_object0}, {step_object1}],

    // "workflow_id": 1234567890

	@SerializedName("ended_at")
	public String endedAt;
	
	@SerializedName("steps")
	public ArrayList<LogEntryUpdateStep> mSteps;

	/**
	 * The update as the server reads it. A step's elements hold the page's JSON array as text, and
	 * go in as that array, e.g. "elements":[{"id":"e1"}] rather than "elements":"[{\"id\":\"e1\"}]".
	 */
	public String toJson() {
		Gson gson = new Gson();
		JsonObject json = gson.toJsonTree(this).getAsJsonObject();
		for (int i = 0; mSteps != null && i < mSteps.size(); i++) {
			if (mSteps.get(i).mElements != null) {
				json.getAsJsonArray("steps").get(i).getAsJsonObject().add("elements", JsonParser.parseString(mSteps.get(i).mElements));
			}
		}
		return gson.toJson(json);
	}
}
