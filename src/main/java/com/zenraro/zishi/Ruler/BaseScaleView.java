/*
 * A draggable ruler view that maps a scroll offset to an integer scale: offset = (scale - mMin) *
 * mScaleMargin, and the scale under the middle line is the offset divided by the margin, rounded.
 * Touch drags, setCurScale jumps and Scroller animation steps all go through setOffset. setOffset
 * clamps the offset, scrolls the view and calls the listener only when the rounded scale changes.
 * Subclasses draw ticks with positionOf, so the current scale sits at the view's centre.
 */
package com.zenraro.zishi.Ruler;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * 可滚动的刻度尺：刻度 mMin..mMax 画在 Canvas 上，中线所对的刻度就是当前刻度。
 * 拖动时尺子跟着走，松手后用 Scroller 吸附到最近的刻度；当前刻度每次变化都交给 OnScrollListener。
 * 子类只负责画（横向或纵向）。
 */
public abstract class BaseScaleView extends View {

    public interface OnScrollListener {
        void onScaleScroll(int scale);
    }

    protected int mMin;
    protected int mMax;
    /** 两个刻度之间的像素 */
    protected int mScaleMargin;
    protected float mDensity;
    protected Paint mPaint;
    protected Scroller mScroller;

    private final boolean mVertical;
    private OnScrollListener mScrollListener;
    private float mLastTouch;
    /**
     * Holds Integer.MIN_VALUE until the first setOffset, so that call notifies the listener, and
     * setOnScrollListener knows there is nothing to replay yet.
     */
    private int mLastScale = Integer.MIN_VALUE;

    public BaseScaleView(Context context, AttributeSet attrs, boolean vertical, int min, int max) {
        super(context, attrs);
        mVertical = vertical;
        mMin = min;
        mMax = max;
        mDensity = getResources().getDisplayMetrics().density;
        // Ticks are 10 dp apart; at density 2 that is 20 px, so the 10..200 ruler is 190 * 20 =
        // 3800 px long.
        mScaleMargin = (int) (10 * mDensity);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        mScroller = new Scroller(context);
    }

    /**
     * 设置监听；尺子已经定位过时，立刻告诉它当前刻度
     */
    public void setOnScrollListener(OnScrollListener listener) {
        mScrollListener = listener;
        if (mScrollListener != null && mLastScale != Integer.MIN_VALUE) {
            mScrollListener.onScaleScroll(mLastScale);
        }
    }

    /**
     * 平滑滚动到指定刻度
     */
    public void scrollToScale(int scale) {
        mScroller.forceFinished(true);
        // Distance from the current offset to the target's clamped offset; the Scroller animates
        // it over 300 ms and computeScroll applies each step.
        int delta = offsetOf(scale) - getOffset();
        if (mVertical) {
            mScroller.startScroll(0, getScrollY(), 0, delta, 300);
        } else {
            mScroller.startScroll(getScrollX(), 0, delta, 0, 300);
        }
        // The redraw makes the framework call computeScroll for the first animation frame.
        postInvalidate();
    }

    /**
     * 直接定位到指定刻度
     */
    public void setCurScale(int scale) {
        mScroller.forceFinished(true);
        // Jumps without animation; the listener fires synchronously if the scale changes.
        setOffset(offsetOf(scale));
    }

    private int offsetOf(int scale) {
        // Out-of-range scales are clamped first: with mMin 10 and mMax 200, scale 5 gives offset
        // 0.
        return (Math.max(mMin, Math.min(mMax, scale)) - mMin) * mScaleMargin;
    }

    private int getOffset() {
        return mVertical ? getScrollY() : getScrollX();
    }

    /**
     * 滚动到 offset（限制在尺子范围内），刻度变了就通知监听
     */
    private void setOffset(int offset) {
        // Touch drags and animation steps are clamped here too; on the 0..150 height ruler at 20
        // px the range is 0..3000.
        offset = Math.max(0, Math.min((mMax - mMin) * mScaleMargin, offset));
        if (mVertical) {
            scrollTo(0, offset);
        } else {
            scrollTo(offset, 0);
        }
        // Rounds to the nearest tick: with a 20 px margin, offset 1205 gives 60.25, which rounds
        // to 60, so the scale is mMin + 60.
        int scale = mMin + Math.round(offset / (float) mScaleMargin);
        if (scale != mLastScale) {
            mLastScale = scale;
            if (mScrollListener != null) {
                mScrollListener.onScaleScroll(scale);
            }
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // Each animation frame goes through setOffset, so the listener also sees the scales in
            // between; postInvalidate asks for the next frame until the Scroller reports it is
            // done.
            setOffset(mVertical ? mScroller.getCurrY() : mScroller.getCurrX());
            postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float pos = mVertical ? event.getY() : event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                // Keeps a parent scroll container from taking over the drag until the finger
                // lifts.
                getParent().requestDisallowInterceptTouchEvent(true);
                mLastTouch = pos;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger toward smaller coordinates raises the offset, and so the
                // scale.
                int delta = (int) (mLastTouch - pos);
                if (delta != 0) {
                    setOffset(getOffset() + delta);
                    // Advances mLastTouch only by the whole pixels used and carries the fraction:
                    // with last 100 and pos 97.6, delta is 2 and last becomes 98, leaving 0.4 for
                    // the next move.
                    mLastTouch -= delta;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                //松手后吸附到最近的刻度
                scrollToScale(mMin + Math.round(getOffset() / (float) mScaleMargin));
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                break;
        }
        // Consumes every event so that MOVE and UP keep arriving after DOWN.
        return true;
    }

    /**
     * 刻度 scale 在内容坐标中的位置：滚动为 0 时 mMin 落在中线上
     */
    protected int positionOf(int scale, int size) {
        // The middle line sits at scroll + size/2 in content coordinates, so scrolling by
        // offsetOf(scale) puts that scale's tick under it.
        return (scale - mMin) * mScaleMargin + size / 2;
    }
}
