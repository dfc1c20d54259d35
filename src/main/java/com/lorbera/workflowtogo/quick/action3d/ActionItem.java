package com.lorbera.workflowtogo.quick.action3d;

/**
 * One entry of a QuickAction pop-up: an id and a title. Tapping a sticky item leaves the pop-up
 * open; tapping any other closes it.
 */
public class ActionItem {

	private int mActionId;
	private String mTitle;
	private boolean mSticky;

	public ActionItem(int actionId, String title) {
		mActionId = actionId;
		mTitle = title;
	}

	public int getActionId() {
		return mActionId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setSticky(boolean sticky) {
		mSticky = sticky;
	}

	public boolean isSticky() {
		return mSticky;
	}
}
