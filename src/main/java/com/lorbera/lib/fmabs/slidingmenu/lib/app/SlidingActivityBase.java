/*
 * Declares the operations an activity hosting a sliding menu must offer: setting the view shown
 * behind the content, reaching the menu, and switching between content, primary menu and secondary
 * menu.
 */
package com.lorbera.lib.fmabs.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import com.lorbera.lib.fmabs.slidingmenu.lib.SlidingMenu;

public interface SlidingActivityBase {

	public void setBehindContentView(View v);
	public void setBehindContentView(View v, ViewGroup.LayoutParams layoutParams);
	public void setBehindContentView(int id);
	public SlidingMenu getSlidingMenu();
	public void toggle();
	public void showContent();
	public void showMenu();
	public void showSecondaryMenu();
	public void setSlidingActionBarEnabled(boolean b);
}
