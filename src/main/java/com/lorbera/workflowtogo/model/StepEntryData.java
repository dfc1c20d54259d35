/*
 * Gson model for one step of an entry: title, list of elements, note and image, with only the
 * title set by its constructor.
 */
package com.lorbera.workflowtogo.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class StepEntryData {
    @SerializedName("title") public String title;
    @SerializedName("elements") public ArrayList<Element> elements;
    @SerializedName("attachment_note") public String note;
    @SerializedName("attachment_image") public EntryImage image;

    public StepEntryData(String title){
        this.title = title;
    }
}
