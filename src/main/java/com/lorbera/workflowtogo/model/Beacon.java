package com.lorbera.workflowtogo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

//"beacons": [
//            {
//                "name": "string",
//                "uuid": "string",
//                "major": "string",
//                "locations": [
//                              "string"
//                              ]
//            }
//            ]

public class Beacon implements Parcelable {
	
	/**
	 * Beacon received from the server; it is matched by uuid, major and minor.
	 */
	@SerializedName("name")
	public String mName;
	
	@SerializedName("uuid")
	public String mUuid;
	
	@SerializedName("major")
	public String mMajor;
	
	@SerializedName("minor")
	public String mMinor;
	
	@SerializedName("locations")
	public ArrayList<String> mLocations;
	
	@SerializedName("workflow")
	public Workflow workflow;
	
	/**
	 * isActive, distance and lastUpdated are runtime state; they are not written to the Parcel and
	 * are reset when a beacon is unparcelled.
	 */
	public boolean isActive = false;
	public float distance = -1;
	public Date lastUpdated = null;
	
	private Beacon(Parcel in) {
    	mName = in.readString();
    	mUuid = in.readString();
    	mMajor = in.readString();
    	mMinor = in.readString();
    	
    	// Reads back what writeStringList wrote. The read order must match the order in
    	// writeToParcel field for field.
    	mLocations = in.createStringArrayList();
    	
    	workflow = in.readParcelable(Workflow.class.getClassLoader());
    }

    public static final Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator<Beacon>() {
        public Beacon createFromParcel(Parcel in) {
            return new Beacon(in);
        }

        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };
	
    /**
     * Returns the first beacon whose uuid, major and minor match, ignoring case, or null if
     * beacons is null or none matches. A beacon with a null uuid, major or minor throws.
     */
    public static Beacon getBeacon(ArrayList<Beacon> beacons, String uuid, String major, String minor) {
    	if (beacons != null) {
    		Iterator<Beacon> iterator = beacons.iterator();
    		while (iterator.hasNext()) {
    			Beacon beacon = iterator.next();
    			if (beacon.mUuid.equalsIgnoreCase(uuid) && beacon.mMajor.equalsIgnoreCase(major) && beacon.mMinor.equalsIgnoreCase(minor)) {
    				return beacon;
    			}
    		}
    	}
    	return null;
    }
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mName);
		out.writeString(mUuid);
		out.writeString(mMajor);
		out.writeString(mMinor);
		
		// The order here must mirror the Parcel constructor.
		out.writeStringList(mLocations);
		
		out.writeParcelable(workflow, flags);
	}
}
