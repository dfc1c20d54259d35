/*
 * Gson model holding a single string read from the JSON key tag.
 */
package com.lorbera.workflowtogo.model;

import com.google.gson.annotations.SerializedName;

public class Origin {
    @SerializedName("tag") public String tag;
}
