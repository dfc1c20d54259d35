/*
 * Draws a row of page indicator images, one for each page, and marks one of them as active. The
 * two-argument constructor reads the size, both drawables and the margin from XML attributes and
 * then builds the images. The one-argument constructor builds nothing, so callers must call
 * initializeView themselves. setActiveElement moves the active drawable from the previously marked
 * image to the new one.
 */
package com.lorbera.workflowtogo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorbera.workflowtogo.utils.Utils;

import eu.newish.workflowtogo.R;

public class PageCounter extends LinearLayout {
    private int mSize;
    private int mDrawable, mDrawableActive;
    /**
     * This starts at 0 to match initializeView, which gives the first image the active drawable.
     */
    private int mPrevActiveIndex = 0;

    private Context context;

    public PageCounter(Context context) {
        super(context);
        this.context = context;
    }

    public PageCounter(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PageCounter);
        final int N = typedArray.getIndexCount();
        int drawableRes = 0,drawableActiveRes = 0, size = 0, margin = 0;
        for(int i = 0; i < N; i++) {
            int attr = typedArray.getIndex(i);
            // attribute indices within R.styleable.PageCounter
            switch(attr) {
                case R.styleable.PageCounter_pageDrawable:
                    // Index 2 gives the normal drawable and index 3 the active one, both falling
                    // back to the library's launcher icon. Index 0 is the count and index 1 is the
                    // margin in dp.
                    drawableRes = typedArray.getResourceId(attr, com.lorbera.lib.fmabs.R.drawable.ic_launcher);
                    break;
                case R.styleable.PageCounter_pageDrawableActive:
                    drawableActiveRes = typedArray.getResourceId(attr, com.lorbera.lib.fmabs.R.drawable.ic_launcher);
                    break;
                case R.styleable.PageCounter_count:
                    size = typedArray.getInteger(attr, 0);
                    break;
                case R.styleable.PageCounter_margin:
                    margin = typedArray.getInteger(attr, 0);
                    break;
            }
        }
        typedArray.recycle();

        initializeView(size, drawableRes, drawableActiveRes, margin);
    }

    public void initializeView(int size, int drawableResource, int drawableActiveResource, int betweenMargin) {
        LinearLayout.LayoutParams ivLayParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mSize = size;
        mDrawable = drawableResource;
        mDrawableActive = drawableActiveResource;
        // The margin is applied on both sides of every image, so neighbours end up twice the
        // margin apart: a margin of 5 gives a 10 dp gap.
        int margin = Utils.densityIndependentPixels(betweenMargin, context);

        ivLayParams.setMargins(margin, 0, margin, 0);
        for(int i = 0; i < size; i++) {
            ImageView iv = new ImageView(context);
            String id = "page" + String.valueOf(i);
            // Each image gets the hash of "page" plus its index as its id, so ids are unique
            // within this counter.
            iv.setId(id.hashCode());
            iv.setLayoutParams(ivLayParams);
            if(i == 0) {
                iv.setImageResource(drawableActiveResource);
            } else {
                iv.setImageResource(drawableResource);
            }
            addView(iv);
        }
    }

    /**
     * Only an index from 0 to mSize - 1 matches the loop. Any other index leaves the images
     * unchanged. A match first restores the previous active image to the normal drawable, then
     * marks the new one.
     */
    public void setActiveElement(int index) {
        for(int i = 0 ; i < mSize; i++) {
            if(i == index) {
                ((ImageView)getChildAt(mPrevActiveIndex)).setImageResource(mDrawable);
                ((ImageView)getChildAt(i)).setImageResource(mDrawableActive);
                mPrevActiveIndex = index;
            }
        }
    }
}
