/*
 * A ring that fills clockwise from the top by progress / max, with a text in its middle. The text
 * comes from the ProgressFormatter (the percentage when none is set).
 */
package com.zenraro.zishi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {

    /**
     * Receives the raw progress and max; a null result draws no text.
     */
    public interface ProgressFormatter {
        CharSequence format(int progress, int max);
    }

    private int mMax = 100;
    private int mProgress;
    private ProgressFormatter mFormatter;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRingRect = new RectF();

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(8 * density);
        mTrackPaint.setColor(Color.parseColor("#33FFFFFF"));
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(8 * density);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(Color.parseColor("#58E79F"));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMax(int max) {
        // Negative values become 0, and a max of 0 draws an empty ring.
        mMax = Math.max(max, 0);
        invalidate();
    }

    public void setProgress(int progress) {
        // Not clamped here: onDraw limits the ring to 0..100%, but a formatter still sees the
        // value as given.
        mProgress = progress;
        invalidate();
    }

    public void setProgressFormatter(ProgressFormatter formatter) {
        mFormatter = formatter;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring fits the smaller side of the padded area, so it stays round in a non-square
        // view.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Half the stroke lies outside the path, so the stroke width is taken off the diameter:
        // size 200 with an 8-pixel stroke gives radius 96, with the outer edge at 100.
        float radius = (size - mTrackPaint.getStrokeWidth()) / 2f;
        mRingRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        canvas.drawOval(mRingRect, mTrackPaint);
        // Progress 30 of max 120 gives 0.25, a 90 degree sweep and the text 25%; values outside
        // 0..max are clamped.
        float fraction = mMax > 0 ? Math.max(0f, Math.min(1f, mProgress / (float) mMax)) : 0f;
        if (fraction > 0) {
            // -90 degrees is the top of the oval, and a positive sweep runs clockwise.
            canvas.drawArc(mRingRect, -90, 360 * fraction, false, mProgressPaint);
        }

        CharSequence text = mFormatter != null
                ? mFormatter.format(mProgress, mMax)
                : Math.round(fraction * 100) + "%";
        if (text != null) {
            // Text size follows the ring, at 45% of its radius.
            mTextPaint.setTextSize(radius * 0.45f);
            // vertically centred on the baseline
            float y = cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
            canvas.drawText(text, 0, text.length(), cx, y, mTextPaint);
        }
    }
}
