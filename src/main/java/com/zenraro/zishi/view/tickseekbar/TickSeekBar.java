/*
 * A horizontal seek bar of whole steps from 0 to max (android:max in the layout, 100 by default)
 * with a tick mark every 5 steps. The user drags the thumb while the bar is enabled and user
 * seekable; those drags go to the OnSeekChangeListener, setProgress from code does not.
 */
package com.zenraro.zishi.view.tickseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TickSeekBar extends View {
    /**
     * Ticks fall on 0, 5, 10 and so on; a tick on max itself appears only when max is a multiple
     * of 5.
     */
    private static final int TICK_STEP = 5;

    /**
     * Read from android:max and not checked; with 0 or less xOf stays at the track's start and
     * seekTo does nothing.
     */
    private int mMax;
    private int mProgress;
    private boolean mUserSeekable = true;
    /**
     * Set on ACTION_DOWN and cleared on UP or CANCEL; a MOVE that is not inside a tracked gesture
     * leaves the progress alone.
     */
    private boolean mTracking;
    private OnSeekChangeListener mListener;

    private final float mThumbRadius;
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TickSeekBar(Context context) {
        this(context, null);
    }

    public TickSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TickSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The array holds only android.R.attr.max, so index 0 is that value; recycle returns the
        // TypedArray once it has been read.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.max});
        mMax = a.getInt(0, 100);
        a.recycle();
        float density = getResources().getDisplayMetrics().density;
        // 9 dp. It sets the thumb's size and also how far the track is inset, so a thumb at 0 or
        // at max stays inside the padding.
        mThumbRadius = 9 * density;
        mTrackPaint.setColor(Color.parseColor("#55FFFFFF"));
        mTrackPaint.setStrokeWidth(3 * density);
        mTrackPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(Color.parseColor("#58E79F"));
        mProgressPaint.setStrokeWidth(3 * density);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mThumbPaint.setColor(Color.WHITE);
    }

    public void setProgress(int progress) {
        // Example: with max 100, a value of 120 becomes 100 and -5 becomes 0.
        mProgress = Math.max(0, Math.min(mMax, progress));
        invalidate();
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        mListener = listener;
    }

    /**
     * false ignores the user's touches; the progress can still be set from code.
     */
    public void setUserSeekable(boolean seekable) {
        mUserSeekable = seekable;
    }

    private float trackLeft() {
        return getPaddingLeft() + mThumbRadius;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - mThumbRadius;
    }

    private float xOf(int progress) {
        // Example: trackLeft 20, trackRight 220, max 100 and progress 25 give 20 + 200 × 25 / 100
        // = 70.
        return mMax > 0 ? trackLeft() + (trackRight() - trackLeft()) * progress / mMax : trackLeft();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for the thumb's diameter plus vertical padding; resolveSize lets an exact height
        // from the layout win, and the width comes from the spec.
        int wanted = (int) (mThumbRadius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The vertical middle of the space inside the padding; the track, ticks and thumb all use
        // it.
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float left = trackLeft();
        float right = trackRight();
        // A view narrower than the thumb's diameter plus padding leaves no track, so nothing is
        // drawn.
        if (right <= left) {
            return;
        }
        canvas.drawLine(left, cy, right, cy, mTrackPaint);
        float thumbX = xOf(mProgress);
        canvas.drawLine(left, cy, thumbX, cy, mProgressPaint);
        float tickHalf = mThumbRadius / 2f;
        for (int tick = 0; tick <= mMax; tick += TICK_STEP) {
            float x = xOf(tick);
            // Ticks up to the progress take the progress color, those past it the track color.
            canvas.drawLine(x, cy - tickHalf, x, cy + tickHalf, tick <= mProgress ? mProgressPaint : mTrackPaint);
        }
        // The thumb is drawn last so it covers the track and ticks beneath it.
        canvas.drawCircle(thumbX, cy, mThumbRadius, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || !mUserSeekable) {
            // Returning false refuses the DOWN, so the rest of that gesture is not sent to this
            // view either.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTracking = true;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking the gesture over while the thumb is
                    // dragged sideways.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mListener != null) {
                    // Start is reported before the first seekTo, so a listener hears
                    // onStartTrackingTouch before any onSeeking.
                    mListener.onStartTrackingTouch(this);
                }
                seekTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mTracking) {
                    seekTo(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTracking) {
                    // CANCEL does not move the thumb to its x; the last position reached is kept.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        seekTo(event.getX());
                    }
                    mTracking = false;
                    if (mListener != null) {
                        mListener.onStopTrackingTouch(this);
                    }
                }
                return true;
        }
        // Actions other than down, move, up and cancel get View's default handling.
        return super.onTouchEvent(event);
    }

    /**
     * Moves the thumb to the step nearest to x and reports a change.
     */
    private void seekTo(float x) {
        float width = trackRight() - trackLeft();
        if (width <= 0 || mMax <= 0) {
            return;
        }
        // Touches before the track's start count as 0 and those past its end as 1.
        float fraction = Math.max(0f, Math.min(1f, (x - trackLeft()) / width));
        // Example: width 200, max 10, x 33 past trackLeft gives 0.165 × 10 = 1.65, which rounds to
        // step 2.
        int progress = Math.round(fraction * mMax);
        // Moving within the same step reports nothing; onSeeking is called only when the step
        // changes.
        if (progress != mProgress) {
            mProgress = progress;
            invalidate();
            if (mListener != null) {
                mListener.onSeeking(new SeekParams(progress));
            }
        }
    }
}
