/*
 * A horizontal bar filled from the left by progress / max, its front edge drawn as two waves: the
 * back wave in the second color, the front wave in the first.
 */
package com.zenraro.zishi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class WaveProgressBar extends View {
    /**
     * setMax keeps this at 0 or above; 0 makes onDraw fill nothing.
     */
    private int mMax = 100;
    /**
     * Not clamped here; onDraw clamps the fraction instead, so a value below 0 draws an empty bar
     * and one above max a full bar.
     */
    private int mProgress;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFrontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final Path mClip = new Path();
    private final RectF mRect = new RectF();

    public WaveProgressBar(Context context) {
        this(context, null);
    }

    public WaveProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTrackPaint.setColor(Color.parseColor("#33FFFFFF"));
        // Both waves start in the same green; the back one shows only through its halved alpha.
        setColor(Color.parseColor("#58E79F"), Color.parseColor("#58E79F"));
    }

    public void setMax(int max) {
        mMax = Math.max(max, 0);
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    /**
     * @param frontColor color of the front wave and the fill
     * @param backColor  color of the wave behind it (drawn half transparent)
     */
    public void setColor(int frontColor, int backColor) {
        mFrontPaint.setColor(frontColor);
        mBackPaint.setColor(backColor);
        // Halves the back color's own alpha, e.g. 255 becomes 127, so the front wave stands out on
        // top of it.
        mBackPaint.setAlpha(Color.alpha(backColor) / 2);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // With no room left inside the padding nothing is drawn, not even the track.
        if (right <= left || bottom <= top) {
            return;
        }
        float height = bottom - top;
        // A radius of half the height gives the track fully round ends.
        float corner = height / 2f;
        mRect.set(left, top, right, bottom);
        canvas.drawRoundRect(mRect, corner, corner, mTrackPaint);

        // Example: progress 30 of max 100 gives 0.3; with left 0 and right 200 the edge lands at x
        // 60.
        float fraction = mMax > 0 ? Math.max(0f, Math.min(1f, mProgress / (float) mMax)) : 0f;
        if (fraction <= 0) {
            return;
        }
        float edge = left + (right - left) * fraction;
        // The wave depth follows the smaller of height / 4 and width / 40; for a 20 by 200 bar
        // both are 5.
        float amplitude = Math.min(height / 4f, (right - left) / 40f);

        canvas.save();
        mClip.reset();
        mClip.addRoundRect(mRect, corner, corner, Path.Direction.CW);
        // The fill starts at the left and the waves reach past the edge, so clipping to the
        // rounded track keeps them inside its round ends.
        canvas.clipPath(mClip);
        // The back wave sits one amplitude further right and half a period out of step, so it
        // shows between the front wave's crests; drawn first, it is covered wherever they overlap.
        drawWave(canvas, left, top, bottom, edge + amplitude, amplitude, (float) Math.PI, mBackPaint);
        drawWave(canvas, left, top, bottom, edge, amplitude, 0f, mFrontPaint);
        // Restoring drops the clip, so later drawing on this canvas is not cut to the track.
        canvas.restore();
    }

    /**
     * Fills from left to a vertical sine edge around edgeX (two periods over the height).
     */
    private void drawWave(Canvas canvas, float left, float top, float bottom, float edgeX,
                          float amplitude, float phase, Paint paint) {
        mPath.reset();
        // The path runs from the top left down the wavy edge, back along the bottom to the left,
        // and closes into one filled shape.
        mPath.moveTo(left, top);
        float height = bottom - top;
        // 24 segments over two periods give 12 straight pieces per period.
        int steps = 24;
        for (int i = 0; i <= steps; i++) {
            float y = top + height * i / steps;
            // For example i = 6 gives an angle of π plus the phase, a quarter of the way down.
            double angle = 4 * Math.PI * i / steps + phase;
            mPath.lineTo(edgeX + amplitude * (float) Math.sin(angle), y);
        }
        mPath.lineTo(left, bottom);
        mPath.close();
        canvas.drawPath(mPath, paint);
    }
}
