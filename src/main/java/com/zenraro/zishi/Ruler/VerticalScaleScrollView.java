/*
 * Draws the height ruler on its side: ticks grow from the left edge, one per scale from 0 to 150,
 * and each is labelled with 250 - scale. Scrolling the content upward brings smaller heights under
 * the green centre line.
 */
package com.zenraro.zishi.Ruler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * 纵向刻度尺（身高）：像墙上的身高尺一样从上往下读 250..100，
 * 刻度是从顶端数起的格数（0..150），所以标出的数字是 250 - 刻度。
 */
public class VerticalScaleScrollView extends BaseScaleView {
    private static final int TOP_VALUE = 250;
    private static final int BOTTOM_VALUE = 100;

    public VerticalScaleScrollView(Context context) {
        this(context, null);
    }

    public VerticalScaleScrollView(Context context, AttributeSet attrs) {
        // Scale 0 is the top value; the range 0..150 has 151 ticks, 10 dp apart.
        super(context, attrs, true, 0, TOP_VALUE - BOTTOM_VALUE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        mPaint.setColor(Color.parseColor("#999999"));
        mPaint.setStrokeWidth(mDensity);
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawLine(0, positionOf(mMin, h), 0, positionOf(mMax, h), mPaint);
        for (int scale = mMin; scale <= mMax; scale++) {
            float y = positionOf(scale, h);
            int value = TOP_VALUE - scale;
            // Tick lengths follow the printed value, not the scale, so the long ticks land on 250,
            // 240 and so on down to 100.
            float len = value % 10 == 0 ? w * 0.4f : (value % 5 == 0 ? w * 0.28f : w * 0.18f);
            canvas.drawLine(0, y, len, y, mPaint);
            if (value % 10 == 0) {
                // The text sits 4 dp right of the tick; adding a third of the text size to the
                // baseline roughly centres it on the tick.
                canvas.drawText(String.valueOf(value), len + 4 * mDensity, y + mPaint.getTextSize() / 3, mPaint);
            }
        }
        //中线
        mPaint.setColor(Color.parseColor("#57E79F"));
        mPaint.setStrokeWidth(2 * mDensity);
        // Adding getScrollY keeps the line at the view's vertical centre.
        float mid = getScrollY() + h / 2f;
        canvas.drawLine(0, mid, w * 0.55f, mid, mPaint);
    }
}
