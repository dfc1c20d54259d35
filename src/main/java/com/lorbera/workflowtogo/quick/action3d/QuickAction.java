package com.lorbera.workflowtogo.quick.action3d;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Pop-up anchored at a view that shows its action items one under the other; used for the
 * first-run walkthrough hints. It doesn't take the focus, so the screen under it stays usable: a
 * touch inside the touch area (the anchor's bounds on screen) closes it and goes on to the view
 * there, other touches outside leave it open.
 */
public class QuickAction {

	/** Position given to the constructor: 0 shows the pop-up below the anchor, 1 above it. */
	private static final int ABOVE = 1;

	private Context mContext;
	private int mPosition;
	private PopupWindow mWindow;
	private LinearLayout mTracks;
	private View mAnchor;
	private RectF mTouchArea;

	public QuickAction(Context context, int position) {
		mContext = context;
		mPosition = position;

		mTracks = new LinearLayout(context);
		mTracks.setOrientation(LinearLayout.VERTICAL);
		int padding = dp(8);
		mTracks.setPadding(padding, padding, padding, padding);

		mWindow = new PopupWindow(mTracks, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.rgb(0x33, 0x33, 0x33)));
		mWindow.setFocusable(false);
		mWindow.setTouchable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					if (mTouchArea != null && mTouchArea.contains(event.getRawX(), event.getRawY())) {
						dismiss();
					}
					// Other outside touches don't close the pop-up.
					return true;
				}
				return false;
			}
		});
	}

	public void addActionItem(final ActionItem action) {
		TextView item = new TextView(mContext);
		item.setText(action.getTitle());
		item.setTextColor(Color.WHITE);
		item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		item.setPadding(dp(8), dp(6), dp(8), dp(6));
		item.setClickable(true);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!action.isSticky()) {
					dismiss();
				}
			}
		});
		mTracks.addView(item);
		if (mWindow.isShowing()) {
			place();
		}
	}

	/**
	 * Shows the pop-up at the anchor; items added later are shown too and move it into place.
	 */
	public void show(View anchor) {
		mAnchor = anchor;
		place();
	}

	/**
	 * Screen area in which a touch closes the pop-up.
	 */
	public void setTouchArea(RectF area) {
		mTouchArea = area;
	}

	public void dismiss() {
		mWindow.dismiss();
	}

	/**
	 * Centres the pop-up on the anchor horizontally, below or above it as asked, on the other side
	 * when it would leave the screen.
	 */
	private void place() {
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		int[] loc = new int[2];
		mAnchor.getLocationOnScreen(loc);
		mTracks.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
		int width = mTracks.getMeasuredWidth();
		int height = mTracks.getMeasuredHeight();

		int x = Math.max(0, Math.min(loc[0] + (mAnchor.getWidth() - width) / 2, metrics.widthPixels - width));
		int above = loc[1] - height;
		int below = loc[1] + mAnchor.getHeight();
		int y;
		if (mPosition == ABOVE) {
			y = above >= 0 ? above : below;
		} else {
			y = below + height <= metrics.heightPixels ? below : above;
		}

		if (mWindow.isShowing()) {
			mWindow.update(x, y, -1, -1);
		} else {
			mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, x, y);
		}
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, mContext.getResources().getDisplayMetrics());
	}
}
