/*
 * One group of the side menu's expandable list. It is identified by a panel element type and has
 * an icon resource, a name and three child lists of togos, beacons and log entries.
 */
package com.lorbera.workflowtogo.model;

import com.lorbera.workflowtogo.fragment.WorkflowToGoMenuFragment;

import java.util.ArrayList;

public class ExpandListGroup {
	public WorkflowToGoMenuFragment.PANEL_ELEMENT_TYPE mId;
	public int mIconRes;
	public String mName;
	public boolean mIndicator = false;
	public boolean isActiveGroup = false;
	
	public ArrayList<Togo> mTogos;
	public ArrayList<Beacon> mBeacons;
	public ArrayList<LogEntry> mEntries;
	
	public ExpandListGroup(WorkflowToGoMenuFragment.PANEL_ELEMENT_TYPE id, int iconRes, String name, boolean indicator) {
		mId = id;
		mIconRes = iconRes;
		mName = name;
		mIndicator = indicator;
		// All three child lists start empty rather than null, so callers can add to them without
		// checks.
		mTogos = new ArrayList<Togo>();
		mBeacons = new ArrayList<Beacon>();
		mEntries = new ArrayList<LogEntry>();
	}
}
