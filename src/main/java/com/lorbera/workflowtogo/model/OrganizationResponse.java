/*
 * Wraps the list of organizations, which Gson reads under the key mOrganizations.
 */
package com.lorbera.workflowtogo.model;

import java.util.ArrayList;

public class OrganizationResponse {
    public ArrayList<Organization> mOrganizations;

}
