/*
 * Every call goes through runOnMain, so the single shared sToast is created, cancelled and
 * replaced on the main thread only.
 */
package com.zenraro.zishi.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zenraro.zishi.ZishiApplication;

/**
 * Shows short toasts with the application context from any thread. A new toast replaces the one
 * still showing, and cancelToast hides it.
 */
public class ToastUtil {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Read and replaced only inside Runnables passed to runOnMain, so all access happens on the
     * main thread.
     */
    private static Toast sToast;

    public static void showToast(final String text) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Context context = ZishiApplication.getCurrentContext();
                if (sToast != null) {
                    sToast.cancel();
                }
                sToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
                sToast.show();
            }
        });
    }

    public static void showToast(int resId) {
        // The string is looked up on the calling thread; only the display is moved to the main
        // thread.
        showToast(ZishiApplication.getCurrentContext().getString(resId));
    }

    public static void cancelToast() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (sToast != null) {
                    sToast.cancel();
                    sToast = null;
                }
            }
        });
    }

    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // Off the main thread the work runs later, so the caller returns before the toast is
            // shown or cancelled.
            sHandler.post(runnable);
        }
    }
}
