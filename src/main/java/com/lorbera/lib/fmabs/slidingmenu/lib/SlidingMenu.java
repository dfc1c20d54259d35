/*
 * A view group holding a menu (the behind view) under the content (the above view). Opening the
 * menu slides the content to the right by the menu width, which is the group's width less the
 * behind offset; closing slides it back. The slide is a short animation stepped on the main
 * looper, or immediate while the group is not laid out in a window. Listeners hear onOpen when an
 * opening starts, then onOpened, and onClosed when a closing ends. The content can also be
 * dragged: from the left margin to open (TOUCHMODE_MARGIN), and while open a drag or a tap on
 * the content closes the menu. Any other child added to the group lies on top of both, at the
 * top left, at its own size.
 */
package com.lorbera.lib.fmabs.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {

	/** Dragging from the left margin of the content opens the menu. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** Touching the content never opens the menu. */
	public static final int TOUCHMODE_NONE = 2;

	private static final int SLIDE_DURATION = 250;
	private static final int FRAME_DELAY = 16;
	private static final int TOUCH_MARGIN_DP = 48;

	public interface OnOpenListener {
		public void onOpen();
	}

	public interface OnOpenedListener {
		public void onOpened();
	}

	public interface OnClosedListener {
		public void onClosed();
	}

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final Handler mHandler = new Handler();
	private final Paint mFadePaint = new Paint();

	private OnOpenListener mOpenListener;
	private OnOpenedListener mOpenedListener;
	private OnClosedListener mClosedListener;

	private int mBehindOffset;
	private float mBehindScrollScale;
	private float mFadeDegree;
	private Drawable mShadowDrawable;
	private int mShadowWidth;
	private boolean mSlidingEnabled = true;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;

	/** The state asked for last: true once showMenu is called, false once showContent is. */
	private boolean mOpen;
	/** How far the menu is open, from 0 (closed) to 1 (open). */
	private float mPercent;
	/** True from showMenu or showContent until the slide ends and the listener is told. */
	private boolean mNotifyPending;
	private float mSlideFrom;
	private long mSlideStart;

	private final int mTouchSlop;
	private final int mTouchMargin;
	private boolean mTracking;
	private boolean mDragging;
	private float mDownX;
	private float mDragFrom;

	private final Runnable mSlideStep = new Runnable() {
		@Override
		public void run() {
			float t = Math.min(1f, (SystemClock.uptimeMillis() - mSlideStart) / (float) SLIDE_DURATION);
			float eased = 1f - (1f - t) * (1f - t);
			float target = mOpen ? 1f : 0f;
			setPercent(mSlideFrom + (target - mSlideFrom) * eased);
			if (t < 1f) {
				mHandler.postDelayed(this, FRAME_DELAY);
			} else {
				endSlide();
			}
		}
	};

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		mBehind.setVisibility(View.INVISIBLE);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mFadePaint.setColor(Color.BLACK);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mTouchMargin = (int) (TOUCH_MARGIN_DP * context.getResources().getDisplayMetrics().density);
		setWillNotDraw(false);
	}

	/** Puts the view in the content's place, in front of the menu. */
	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view);
	}

	/** Inflates the layout in the content's place. */
	public void setContent(int layoutResId) {
		mAbove.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, mAbove, true);
	}

	/** Lays the view over the content, until the content is set again. */
	public void addContent(View view, ViewGroup.LayoutParams params) {
		mAbove.addView(view, params);
	}

	/** Puts the view in the menu's place, behind the content. */
	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view);
	}

	/** Inflates the layout in the menu's place. */
	public void setMenu(int layoutResId) {
		mBehind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, mBehind, true);
	}

	public boolean isMenuShowing() {
		return mOpen;
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void showMenu() {
		if (mOpen) {
			return;
		}
		mOpen = true;
		mNotifyPending = true;
		if (mOpenListener != null) {
			mOpenListener.onOpen();
		}
		startSlide();
	}

	public void showContent() {
		if (!mOpen) {
			return;
		}
		mOpen = false;
		mNotifyPending = true;
		startSlide();
	}

	public void setOnOpenListener(OnOpenListener listener) {
		mOpenListener = listener;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mClosedListener = listener;
	}

	/** Enables or disables opening and closing the menu by touch. */
	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	/** TOUCHMODE_MARGIN or TOUCHMODE_NONE. */
	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	/** The width in pixels of the content left showing when the menu is open. */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		requestLayout();
	}

	/** How much the menu moves along with the content: 0 stays still, 1 moves with it. */
	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
		positionFrames();
	}

	/** How dark the menu is when just starting to open, from 0 (not at all) to 1 (black). */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
		invalidate();
	}

	/** The shadow drawn along the left edge of the content. */
	public void setShadowDrawable(int resId) {
		mShadowDrawable = getContext().getResources().getDrawable(resId);
		invalidate();
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getContext().getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	private int getMenuWidth() {
		return Math.max(0, Math.min(getWidth(), getWidth() - mBehindOffset));
	}

	private int getAboveLeft() {
		return Math.round(mPercent * getMenuWidth());
	}

	private void startSlide() {
		mHandler.removeCallbacks(mSlideStep);
		if (getWindowToken() == null || getMenuWidth() == 0) {
			setPercent(mOpen ? 1f : 0f);
			endSlide();
			return;
		}
		mSlideFrom = mPercent;
		mSlideStart = SystemClock.uptimeMillis();
		mHandler.post(mSlideStep);
	}

	private void endSlide() {
		if (!mNotifyPending) {
			return;
		}
		mNotifyPending = false;
		if (mOpen && mOpenedListener != null) {
			mOpenedListener.onOpened();
		} else if (!mOpen && mClosedListener != null) {
			mClosedListener.onClosed();
		}
	}

	private void setPercent(float percent) {
		mPercent = percent;
		mBehind.setVisibility(percent > 0f ? View.VISIBLE : View.INVISIBLE);
		positionFrames();
	}

	private void positionFrames() {
		if (getWidth() == 0) {
			return;
		}
		int menuWidth = getMenuWidth();
		int behindLeft = Math.round(-(1f - mPercent) * menuWidth * mBehindScrollScale);
		int aboveLeft = getAboveLeft();
		mBehind.layout(behindLeft, 0, behindLeft + menuWidth, getHeight());
		mAbove.layout(aboveLeft, 0, aboveLeft + getWidth(), getHeight());
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int menuWidth = Math.max(0, Math.min(width, width - mBehindOffset));
		int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		mBehind.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY), exactHeight);
		mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), exactHeight);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != mBehind && child != mAbove && child.getVisibility() != View.GONE) {
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		positionFrames();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != mBehind && child != mAbove && child.getVisibility() != View.GONE) {
				child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
			}
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);
		if (child == mBehind && mPercent > 0f) {
			int aboveLeft = getAboveLeft();
			if (mFadeDegree > 0f) {
				mFadePaint.setAlpha((int) (255 * mFadeDegree * (1f - mPercent)));
				canvas.drawRect(0, 0, aboveLeft, getHeight(), mFadePaint);
			}
			if (mShadowDrawable != null && mShadowWidth > 0) {
				mShadowDrawable.setBounds(aboveLeft - mShadowWidth, 0, aboveLeft, getHeight());
				mShadowDrawable.draw(canvas);
			}
		}
		return more;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDragFrom = mPercent;
			mDragging = false;
			mTracking = mOpen ? ev.getX() >= getAboveLeft()
					: mTouchModeAbove == TOUCHMODE_MARGIN && ev.getX() <= mTouchMargin;
			// While the menu is open, the content takes no touches: they close the menu.
			return mOpen && mTracking;
		case MotionEvent.ACTION_MOVE:
			if (mTracking && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mDragging = true;
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled || !mTracking) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging && getMenuWidth() > 0) {
				mHandler.removeCallbacks(mSlideStep);
				setPercent(Math.max(0f, Math.min(1f, mDragFrom + (ev.getX() - mDownX) / getMenuWidth())));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A drag ends on the side it is nearer to; a tap closes the menu, a cancel keeps it.
			boolean open = mDragging ? mPercent >= 0.5f
					: ev.getActionMasked() == MotionEvent.ACTION_CANCEL && mOpen;
			mTracking = false;
			mDragging = false;
			if (open && !mOpen) {
				showMenu();
			} else if (!open && mOpen) {
				showContent();
			} else {
				startSlide();
			}
			break;
		default:
			break;
		}
		return true;
	}
}
