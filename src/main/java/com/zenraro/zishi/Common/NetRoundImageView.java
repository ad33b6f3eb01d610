package com.zenraro.zishi.Common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An ImageView drawn as a circle that loads its picture from a URL in a background thread.
 */
public class NetRoundImageView extends ImageView {

    private static final String TAG = "NetRoundImageView";

    private final Path mClipPath = new Path();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** The last URL asked for; an older download that finishes later is dropped. */
    private volatile String mUrl;

    public NetRoundImageView(Context context) {
        super(context);
    }

    public NetRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetRoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Downloads the image at path and shows it; a null or empty path keeps the current image. */
    public void setImageURL(final String path) {
        mUrl = path;
        if (path == null || path.equals("")) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(path).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestMethod("GET");
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.e(TAG, "setImageURL: HTTP " + conn.getResponseCode() + " for " + path);
                        return;
                    }
                    InputStream in = conn.getInputStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    if (bitmap == null) {
                        Log.e(TAG, "setImageURL: not an image: " + path);
                        return;
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (path.equals(mUrl)) {
                                setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (IOException e) {
                    Log.e(TAG, "setImageURL: download failed: " + path, e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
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
