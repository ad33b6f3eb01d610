/*
 * Draws the weight ruler: a baseline along the top and one tick per scale from 10 to 200, labelled
 * every 10. A green centre line marks the current scale.
 */
package com.zenraro.zishi.Ruler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * 横向刻度尺（体重）：刻度从左到右 10..200，刻度值就是标出的数字，中线为当前刻度。
 */
public class HorizontalScaleScrollView extends BaseScaleView {

    public HorizontalScaleScrollView(Context context) {
        this(context, null);
    }

    public HorizontalScaleScrollView(Context context, AttributeSet attrs) {
        super(context, attrs, false, 10, 200);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        mPaint.setColor(Color.parseColor("#999999"));
        mPaint.setStrokeWidth(mDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawLine(positionOf(mMin, w), 0, positionOf(mMax, w), 0, mPaint);
        for (int scale = mMin; scale <= mMax; scale++) {
            float x = positionOf(scale, w);
            // Tick length grows with the step: multiples of 10 take 40% of the height, multiples
            // of 5 take 28%, and the rest 18%.
            float len = scale % 10 == 0 ? h * 0.4f : (scale % 5 == 0 ? h * 0.28f : h * 0.18f);
            canvas.drawLine(x, 0, x, len, mPaint);
            if (scale % 10 == 0) {
                // The label is centred on the tick and placed one text height plus 4 dp below its
                // end.
                canvas.drawText(String.valueOf(scale), x, len + mPaint.getTextSize() + 4 * mDensity, mPaint);
            }
        }
        //中线
        mPaint.setColor(Color.parseColor("#57E79F"));
        mPaint.setStrokeWidth(2 * mDensity);
        // In content coordinates, adding the scroll keeps the line fixed at the view's centre
        // while the ticks move.
        float mid = getScrollX() + w / 2f;
        canvas.drawLine(mid, 0, mid, h * 0.55f, mPaint);
    }
}
