/*
 * Integration settings read from JSON: the client credentials, the workspaces it covers and its
 * type, each under the snake_case key in its annotation.
 */
package com.lorbera.workflowtogo.model;

import com.google.gson.annotations.SerializedName;

//"client_id": "client_id_string",
//"client_secret": "client_secret_string",
//"workspaces": [{workspace_object0}, {workspace_object1}],
//"type": "dropbox"

public class Integration {
	@SerializedName("client_id")
	public String clientId;
	
	@SerializedName("client_secret")
	public String clientSecret;
	
	@SerializedName("workspaces")
	public Workspace[] workspaces;
	
	@SerializedName("type")
	public String type;
}
