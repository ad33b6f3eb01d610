package com.zenraro.zishi.Common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenraro.zishi.ZishiApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Prepares a chosen photo for upload: scales it to a fixed size and compresses it to a small JPEG
 * file.
 */
public class ImageUtils {

    /** Largest size of the compressed upload file. */
    private static final int MAX_UPLOAD_BYTES = 100 * 1024;

    /**
     * Decodes the image file at path and scales it to exactly newWidth by newHeight. Large files
     * are subsampled while decoding so the full-size photo never has to fit in memory.
     *
     * @throws IOException when the file can not be read
     * @throws IllegalArgumentException when the file is not an image
     */
    public static Bitmap zoomImg(String path, int newWidth, int newHeight) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IllegalArgumentException("无法读取图片: " + path);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= newWidth
                && bounds.outHeight / (options.inSampleSize * 2) >= newHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = decodeFile(path, options);
        if (decoded == null) {
            throw new IllegalArgumentException("无法读取图片: " + path);
        }
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, newWidth, newHeight, true);
        if (scaled != decoded) {
            decoded.recycle();
        }
        return scaled;
    }

    /** Decodes the file through a stream of our own; null when it is not an image. */
    private static Bitmap decodeFile(String path, BitmapFactory.Options options) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(path));
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the bitmap as a JPEG of at most 100 KB (lowering the quality step by step) into the
     * app's cache folder and returns that file.
     */
    public static File compressImage(Bitmap image) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        while (baos.size() > MAX_UPLOAD_BYTES && quality > 10) {
            baos.reset();
            quality -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        File file = new File(ZishiApplication.getCurrentContext().getCacheDir(),
                "upload_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream fos = new FileOutputStream(file);
        try {
            baos.writeTo(fos);
            fos.flush();
        } finally {
            fos.close();
        }
        return file;
    }
}
