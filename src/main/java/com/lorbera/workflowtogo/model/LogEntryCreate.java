/*
 * Builds the body sent to start a log entry from the organization, owner and role read from shared
 * preferences, plus the origin of the run, the locales and the workflow itself. Each of the three
 * constructors takes a different origin: a plain string, a tag reduced to a TagUpload, or a beacon
 * wrapped in BeaconOrigin. Every constructor sets the workflow's step count from its step list.
 * The transient mOriginType tells the Parcelable code whether mOrigin is written as a string or as
 * a parcelable, and Gson skips it, so only mOrigin reaches the JSON.
 */
package com.lorbera.workflowtogo.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.lorbera.workflowtogo.utils.Utils;

import java.util.Locale;

//{
//  "device_owner": "name of device user",
//  "organization_name": "name of organization",
//  "role": "business role listed in settings",
//  "gps_coordinates": "51.5033640,-0.1276250",
//  "locale_requested": "en",
//  "locale_received": "en",
//      "origin": "" or "39dg9" or {
//      		"tag": 
    // 			{
			//  	"id": "asdf", 
			//    	"note": "string", 
			//   	"locations": ["1", "2"]
    //  		} 
    //  		"connection": 
    //  		{
    //  			"id": "asdf",
    //  			"origin_type": "Tag"
    //  		}
//    	  }
//
//  "workflow": {
//    "mobile_id": "string",
//    "title": "My Requests",
//    "description": "Process my vacation requests",
//    "step_count": 5,
//    "instructions": "some text",
//    "locale": "rus",
//    "mobile_id": "12345",
//    "tag_settings": {
//                     "type": "NFC",
//                     "id": "1123513512531"
//                     },
//    "steps": [
//      {
//        "title": "Step 1",
//        "description": "Do something 1",
//        "locale": "ind",
//        "mobile_id": "4444",
//        "elements_classified": {
//          "mandatory":[{
//            "label": "some",
//            "position": 1,
//            "text_area_lines": 2,
//            "values": ["some", "other"]
//          }, {
//            "label": "other element",
//            "position": 2,
//            "text_area_lines": 0,
//            "values": []
//          }]
//          "optional":[{
//            "label": "some",
//           "position": 1,
//           "text_area_lines": 2,
//           "values": ["some", "other"]
//          }]
//        }
//      }

public class LogEntryCreate implements Parcelable {
	
	/**
	 * String origin (type 0). GPS is left null, the requested locale is the device language code,
	 * for example "en", and the received locale is the workflow's own.
	 */
	public LogEntryCreate(String origin, Workflow workflow, Context context) {
		this.mOrganizationName = Utils.getStringFromSPreffs(context, "currently_used_org");
		this.mDeviceOwner = Utils.getStringFromSPreffs(context, "owner");
		this.mRole = Utils.getStringFromSPreffs(context, "currently_used_role");
		this.mOriginType = 0;
		this.mOrigin = origin;
		this.mGPSCoordinates = null;
		this.mLocaleRequested = Locale.getDefault().getLanguage();
		this.mLocaleRecived = workflow.mLocale;
		this.mWorkflow = workflow;
		// mWorkflow is the same object that was passed in, so the count is written into the
		// caller's workflow too. Three steps give 3, and with no step list the count keeps
		// whatever value it already had.
		if (workflow.mSteps != null)
			this.mWorkflow.mStepCount = workflow.mSteps.size();
	}
	
	/**
	 * Tag origin (type 1). This copies only the id, note and locations into a TagUpload;
	 * tag.mWorkflow must be non-null.
	 */
	public LogEntryCreate(Tag tag, Context context) {
		this.mOrganizationName = Utils.getStringFromSPreffs(context, "currently_used_org");
		this.mDeviceOwner = Utils.getStringFromSPreffs(context, "owner");
		this.mRole = Utils.getStringFromSPreffs(context, "currently_used_role");
		this.mOriginType = 1;
		TagOrigin tagOrigin = new TagOrigin();
		TagUpload tagUpload = new TagUpload();
		tagUpload.mId = tag.mId;
		tagUpload.mNote = tag.mNote;
		tagUpload.mLocations = tag.mLocations;
		tagOrigin.mTag = tagUpload;
		this.mOrigin = tagOrigin;
		this.mGPSCoordinates = null;
		this.mLocaleRequested = Locale.getDefault().getLanguage();
		this.mLocaleRecived = tag.mWorkflow.mLocale;
		this.mWorkflow = tag.mWorkflow;
		if (mWorkflow.mSteps != null)
			this.mWorkflow.mStepCount = mWorkflow.mSteps.size();
	}

   /**
    * The beacon is wrapped in a BeaconOrigin and the origin type is 1, the same as for a tag, so
    * parceling writes it as a parcelable.
    */
   public LogEntryCreate(Beacon beacon, Workflow workflow, Context context) {
        this.mOrganizationName = Utils.getStringFromSPreffs(context, "currently_used_org");
        this.mDeviceOwner = Utils.getStringFromSPreffs(context, "owner");
        this.mRole = Utils.getStringFromSPreffs(context, "currently_used_role");
        this.mOriginType = 1;
        BeaconOrigin beaconOrigin = new BeaconOrigin();
        beaconOrigin.beacon = beacon;
        this.mOrigin = beaconOrigin;
        this.mGPSCoordinates = null;
        this.mLocaleRequested = Locale.getDefault().getLanguage();
        this.mLocaleRecived = workflow.mLocale;

        this.mWorkflow = workflow;
        if (workflow.mSteps != null)
            this.mWorkflow.mStepCount = workflow.mSteps.size();
    }
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them. The origin is read as a
	 * string or a parcelable according to the type int just read, so the two methods must change
	 * together.
	 */
	private LogEntryCreate(Parcel in) {
    	this.mOrganizationName = in.readString();
    	this.mDeviceOwner = in.readString();
    	this.mRole = in.readString();
    	this.mOriginType = in.readInt();
    	if (mOriginType == 0) this.mOrigin = in.readString();
    	else if (mOriginType == 1) this.mOrigin = in.readParcelable(TagOrigin.class.getClassLoader());
    	this.mGPSCoordinates = in.readString();
    	this.mLocaleRequested = in.readString();
    	this.mLocaleRecived = in.readString();
    	this.mWorkflow = in.readParcelable(Workflow.class.getClassLoader());
    }

    public static final Parcelable.Creator<LogEntryCreate> CREATOR = new Parcelable.Creator<LogEntryCreate>() {
        public LogEntryCreate createFromParcel(Parcel in) {
            return new LogEntryCreate(in);
        }

        public LogEntryCreate[] newArray(int size) {
            return new LogEntryCreate[size];
        }
    };
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.mOrganizationName);
		out.writeString(this.mDeviceOwner);
		out.writeString(this.mRole);
		out.writeInt(this.mOriginType);
		// A type 0 origin must hold a String and a type 1 origin a Parcelable, or the cast throws
		// ClassCastException.
		if (mOriginType == 0) out.writeString((String) this.mOrigin);
    	else if (mOriginType == 1) out.writeParcelable((Parcelable)this.mOrigin, flags);
		out.writeString(this.mGPSCoordinates);
		out.writeString(this.mLocaleRequested);
		out.writeString(this.mLocaleRecived);
		out.writeParcelable(this.mWorkflow, flags);
    }
	
	@SerializedName("started_at")
	public String startedAt;
	
	@SerializedName("organization_name")
	public String mOrganizationName;
	
	@SerializedName("device_owner")
	public String mDeviceOwner;
	
	@SerializedName("role")
	public String mRole;
	
	// 0: plain string origin, 1: parcelable origin object
	private transient int mOriginType;
	/**
	 * Declared as Object so Gson writes whatever runtime type it holds: a JSON string for type 0,
	 * or a nested object for a TagOrigin or BeaconOrigin.
	 */
	@SerializedName("origin")
	public Object mOrigin;
	
	@SerializedName("gps_coordinates")
	public String mGPSCoordinates;
	
	@SerializedName("locale_requested")
	public String mLocaleRequested;
	
	@SerializedName("locale_received")
	public String mLocaleRecived;
	
	@SerializedName("workflow")
	public Workflow mWorkflow;
}
