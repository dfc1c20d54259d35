/*
 * Drives a three-step on-screen tour in which each step shows a popup with a text message anchored
 * to a view. The current step number is persisted in shared preferences under one key, so it
 * survives restarts. createStep both records and displays a step, getStepId and setStepId read and
 * write that same key, and isComplete compares it with the message count.
 */
package com.lorbera.workflowtogo.utils;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;

import com.lorbera.workflowtogo.quick.action3d.ActionItem;
import com.lorbera.workflowtogo.quick.action3d.QuickAction;

import eu.newish.workflowtogo.R;

public class Walkthrough
{

	private String[] stepsMsgs;
	private Context mContext;
	private QuickAction mQuickAction;
	
	public Walkthrough(Context mContext)
	{
		this.mContext = mContext;
		stepsMsgs = new String[]{mContext.getResources().getString(R.string.wtg_string15), mContext.getResources().getString(R.string.wtg_string16), mContext.getResources().getString(R.string.wtg_string17)};
	}
	
	public void createStep(int stepId, View anchor, int position){

		Utils.putValueToSPreffs(mContext, "currentWalkthroughStep", stepId);
			
		mQuickAction = new QuickAction(mContext, position);
		// stepId indexes stepsMsgs, so only 0 to 2 are valid. An id of 3 or higher throws
		// ArrayIndexOutOfBoundsException after it has already been stored.
		final ActionItem stepItem = new ActionItem(stepId, stepsMsgs[stepId]);

		mQuickAction.show(anchor);
		stepItem.setSticky(true);
		mQuickAction.addActionItem(stepItem);
			
		int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		// For example, an anchor at screen position (40, 100) that is 200x50 px gives a touch area
		// from (40, 100) to (240, 150).
		RectF rect = new RectF(loc[0], loc[1], loc[0]+anchor.getWidth(), loc[1]+anchor.getHeight());
		mQuickAction.setTouchArea(rect);
	}

	public int getStepId(){
		int stepNr = Utils.getIntegerFromSPreffs(mContext, "currentWalkthroughStep");
		if (stepNr== -1) {
			stepNr = 0;
		}
		return stepNr;
	}
	
	public void setStepId(int stepNr){
		Utils.putValueToSPreffs(mContext, "currentWalkthroughStep", stepNr);
	}
	
	public void dismissQuickAction(){
		if (mQuickAction != null) {	
			mQuickAction.dismiss();
		}
	}
	
	public boolean isComplete(){
		// True only when the stored step is exactly 3, one past the last message index. A stored
		// -1 reads as 0, so it never counts as complete.
		return getStepId() == stepsMsgs.length;
	}
}
