package com.zenraro.zishi.Common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * An ImageView drawn as a circle that loads its picture from a URL.
 */
public class NetRoundImageView extends ImageView {

    private final Path mClipPath = new Path();

    public NetRoundImageView(Context context) {
        super(context);
    }

    public NetRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetRoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Loads the image at path with Picasso and shows it; a null or empty path keeps the current image. */
    public void setImageURL(final String path) {
        if (path != null && !path.isEmpty()) {
            Picasso.with(getContext()).load(path).into(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2f;
        mClipPath.reset();
        mClipPath.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
