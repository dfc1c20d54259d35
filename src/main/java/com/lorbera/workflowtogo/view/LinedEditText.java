package com.lorbera.workflowtogo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

/*
 * The note editor's text field: an EditText that rules a line under each line of text, like a
 * page of a notepad.
 */
public class LinedEditText extends EditText {

    private final Paint mPaint = new Paint();

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0x800000FF);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int lineHeight = getLineHeight();
        int lines = Math.max(getLineCount(), getHeight() / Math.max(lineHeight, 1));
        int baseline = getLineBounds(0, null);
        for (int i = 0; i < lines; i++) {
            canvas.drawLine(getLeft(), baseline + 1, getRight(), baseline + 1, mPaint);
            baseline += lineHeight;
        }
        super.onDraw(canvas);
    }
}
