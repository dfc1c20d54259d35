/*
 * Gson response holding the published ids as integers and the list of Togo items.
 */
package com.lorbera.workflowtogo.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TogoResponse {
    @SerializedName("published_togo_ids") public ArrayList<Integer> mPublishedTogoIds;
    @SerializedName("togos") public ArrayList<Togo> mTogos;
}
