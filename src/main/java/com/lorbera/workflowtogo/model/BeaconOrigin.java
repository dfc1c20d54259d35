/*
 * Wraps a Beacon as the "origin" object of a log entry. It is serialized to JSON by Gson and
 * passed as a Parcelable that carries only the beacon.
 */
package com.lorbera.workflowtogo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class BeaconOrigin implements Parcelable {
	
	@SerializedName("beacon")
	public Beacon beacon;
	
	public BeaconOrigin() {
		
	}
	
	private BeaconOrigin(Parcel in) {
		// Reads the beacon back with Beacon's class loader, matching the single writeParcelable
		// call in writeToParcel.
		beacon = in.readParcelable(Beacon.class.getClassLoader());
    }

    public static final Parcelable.Creator<BeaconOrigin> CREATOR = new Parcelable.Creator<BeaconOrigin>() {
        public BeaconOrigin createFromParcel(Parcel in) {
            return new BeaconOrigin(in);
        }

        public BeaconOrigin[] newArray(int size) {
            return new BeaconOrigin[size];
        }
    };
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(beacon, flags);
	}
}
