/*
 * Lays out one child view per adapter row directly inside a LinearLayout, without list recycling,
 * and reports row clicks to a listener. setData builds the rows and tags each with its position,
 * and onClick forwards that tag as both position and row id.
 */
package com.lorbera.workflowtogo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public class SettingsPanelView extends LinearLayout implements View.OnClickListener {

	private OnSettingsPannelViewItemClickListener mOnSettingsPannelViewItemClickListener;
	private BaseAdapter mDataAdapter;

	public SettingsPanelView(Context context) {
		super(context);
	}

	public SettingsPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(BaseAdapter adapter) {
		// Clears rows from an earlier setData so that calling it again, as refreshView does, does
		// not duplicate them.
		if (getChildCount() > 0) {
			removeAllViews();
		}

		mDataAdapter = adapter;

		for (int i = 0; i < mDataAdapter.getCount(); i++) {
			View v = mDataAdapter.getView(i, null, null);
			v.setTag(i);
			v.setOnClickListener(this);
			addView(v);
		}
	}

	public void refreshView() {
		setData(mDataAdapter);
		setOnClickListener(this);
	}

	public void setOnSettingsPanelViewItemClickListener(OnSettingsPannelViewItemClickListener mOnSettingsPannelViewItemClickListener) {
		this.mOnSettingsPannelViewItemClickListener = mOnSettingsPannelViewItemClickListener;
	}

	@Override
	public void onClick(View view) {
		// Only views carrying a tag are forwarded, and the rows get theirs from setData.
		if (mOnSettingsPannelViewItemClickListener != null && view.getTag() != null) {
			mOnSettingsPannelViewItemClickListener.onSettingsPanelViewItemClicked(this, view, (Integer) view.getTag(), (Integer) view.getTag());
		}
	}

	public interface OnSettingsPannelViewItemClickListener {
		public void onSettingsPanelViewItemClicked(ViewGroup parent, View viewClicked, int position, long rowId);
	}
}
