/*
 * Wraps a list of roles for Gson deserialization.
 */
package com.lorbera.workflowtogo.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RoleResponse {
    @SerializedName("") public ArrayList<Role> mRoles;
}
