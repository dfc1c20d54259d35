/*
 * A SherlockFragmentActivity whose screen is a SlidingMenu: setContentView fills the content (the
 * above view) and setBehindContentView the menu (the behind view). By default the menu slides
 * the content only, under a fixed action bar; with setSlidingActionBarEnabled(true), called before
 * the first setContentView, the window's whole screen, action bar included, is the content that
 * slides. This menu has a single side, so the secondary menu is the menu.
 */
package com.lorbera.lib.fmabs.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lorbera.lib.fmabs.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity implements SlidingActivityBase {

	private SlidingMenu mSlidingMenu;
	private boolean mSlidingActionBarEnabled = false;
	/** True once the SlidingMenu is in the window. */
	private boolean mAttached = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		attachSlidingMenu();
		// Once created, the activity shows its content: a menu opened during creation closes right
		// after it, and the closed listener hears it.
		mSlidingMenu.post(new Runnable() {
			@Override
			public void run() {
				mSlidingMenu.showContent();
			}
		});
	}

	/**
	 * Content mode: the SlidingMenu becomes the window's content view. Window mode: it takes the
	 * decor view's screen (action bar and content) as its content, and takes its place.
	 */
	private void attachSlidingMenu() {
		if (mAttached) {
			return;
		}
		mAttached = true;
		LayoutParams fill = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		if (mSlidingActionBarEnabled) {
			ViewGroup decor = (ViewGroup) getWindow().getDecorView();
			View screen = decor.getChildAt(0);
			decor.removeView(screen);
			mSlidingMenu.setContent(screen);
			decor.addView(mSlidingMenu, fill);
		} else {
			super.setContentView(mSlidingMenu, fill);
		}
	}

	@Override
	public void setContentView(int id) {
		if (mSlidingActionBarEnabled) {
			super.setContentView(id);
			attachSlidingMenu();
		} else {
			attachSlidingMenu();
			mSlidingMenu.setContent(id);
		}
	}

	@Override
	public void setContentView(View v) {
		setContentView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View v, LayoutParams params) {
		if (mSlidingActionBarEnabled) {
			super.setContentView(v, params);
			attachSlidingMenu();
		} else {
			attachSlidingMenu();
			v.setLayoutParams(params);
			mSlidingMenu.setContent(v);
		}
	}

	/** In content mode the view joins the content, so the next setContentView removes it too. */
	@Override
	public void addContentView(View v, LayoutParams params) {
		if (mSlidingActionBarEnabled) {
			super.addContentView(v, params);
		} else {
			attachSlidingMenu();
			mSlidingMenu.addContent(v, params);
		}
	}

	@Override
	public void setBehindContentView(int id) {
		mSlidingMenu.setMenu(id);
		if (!mSlidingActionBarEnabled) {
			attachSlidingMenu();
		}
	}

	@Override
	public void setBehindContentView(View v) {
		setBehindContentView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setBehindContentView(View v, LayoutParams layoutParams) {
		v.setLayoutParams(layoutParams);
		mSlidingMenu.setMenu(v);
		if (!mSlidingActionBarEnabled) {
			attachSlidingMenu();
		}
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public void toggle() {
		mSlidingMenu.toggle();
	}

	@Override
	public void showContent() {
		mSlidingMenu.showContent();
	}

	@Override
	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	@Override
	public void showSecondaryMenu() {
		mSlidingMenu.showMenu();
	}

	/** Takes effect only when called before the first setContentView or setBehindContentView. */
	@Override
	public void setSlidingActionBarEnabled(boolean b) {
		mSlidingActionBarEnabled = b;
	}
}
