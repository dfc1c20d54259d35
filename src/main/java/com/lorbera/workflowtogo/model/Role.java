/*
 * Gson model of a role: a numeric id plus the role name.
 */
package com.lorbera.workflowtogo.model;

import com.google.gson.annotations.SerializedName;

public class Role {
    @SerializedName("id") public int mId;
    @SerializedName("role") public String mRole;
}
