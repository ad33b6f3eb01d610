package com.zenraro.zishi.Common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a photo with the camera or picks one from the gallery for the given activity, and hands a
 * local copy of it to the listener. The activity forwards its onActivityResult here through
 * attachToActivityForResult. The listener gets a file in the app's cache folder and its file://
 * Uri, so the caller may crop it in place (the callers crop with uCrop themselves and pass crop
 * false; the flag is not read).
 */
public class LQRPhotoSelectUtils {

    private static final String TAG = "LQRPhotoSelectUtils";

    public static final int REQ_TAKE_PHOTO = 10101;
    public static final int REQ_SELECT_PHOTO = 10102;

    private Activity mActivity;
    private PhotoSelectListener mListener;

    /** The file the camera writes into, set by takePhoto. */
    private File mPhotoFile;

    public LQRPhotoSelectUtils(Activity activity, PhotoSelectListener listener, boolean crop) {
        mActivity = activity;
        mListener = listener;
    }

    /** Opens the camera; it saves the picture into a new file shared through the FileProvider. */
    public void takePhoto() {
        mPhotoFile = newPhotoFile("photo_");
        Uri photoUri = FileProvider.getUriForFile(mActivity,
                mActivity.getPackageName() + ".fileprovider", mPhotoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            mActivity.startActivityForResult(intent, REQ_TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "takePhoto: no camera app", e);
            Toast.makeText(mActivity, "没有可用的相机应用", Toast.LENGTH_SHORT).show();
        }
    }

    /** Opens the gallery, or any app that offers images when there is no gallery. */
    public void selectPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        try {
            mActivity.startActivityForResult(intent, REQ_SELECT_PHOTO);
        } catch (ActivityNotFoundException e) {
            Intent getContent = new Intent(Intent.ACTION_GET_CONTENT);
            getContent.setType("image/*");
            getContent.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                mActivity.startActivityForResult(getContent, REQ_SELECT_PHOTO);
            } catch (ActivityNotFoundException e2) {
                Log.e(TAG, "selectPhoto: no gallery app", e2);
                Toast.makeText(mActivity, "没有可用的相册应用", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handles the results of the camera and the gallery; other request codes and cancelled results
     * are ignored.
     */
    public void attachToActivityForResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQ_TAKE_PHOTO) {
            if (mPhotoFile == null || !mPhotoFile.exists() || mPhotoFile.length() == 0) {
                Log.e(TAG, "camera returned without a photo");
                return;
            }
            mListener.onFinish(mPhotoFile, Uri.fromFile(mPhotoFile));
        } else if (requestCode == REQ_SELECT_PHOTO) {
            Uri picked = data == null ? null : data.getData();
            if (picked == null) {
                Log.e(TAG, "gallery returned without an image");
                return;
            }
            File copy = newPhotoFile("pick_");
            try {
                copyToFile(picked, copy);
            } catch (IOException e) {
                Log.e(TAG, "cannot read the picked image " + picked, e);
                Toast.makeText(mActivity, "图片读取失败", Toast.LENGTH_SHORT).show();
                return;
            }
            mListener.onFinish(copy, Uri.fromFile(copy));
        }
    }

    private void copyToFile(Uri source, File target) throws IOException {
        InputStream in = mActivity.getContentResolver().openInputStream(source);
        if (in == null) {
            throw new IOException("no stream for " + source);
        }
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /** A new file in cache/photos, the folder res/xml/file_paths.xml shares. */
    private File newPhotoFile(String prefix) {
        File dir = new File(mActivity.getCacheDir(), "photos");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
        }
        return new File(dir, prefix + System.currentTimeMillis() + ".jpg");
    }

    /** Receives the chosen photo. */
    public interface PhotoSelectListener {
        void onFinish(File outputFile, Uri outputUri);
    }
}
