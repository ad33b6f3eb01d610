/*
 * Builds the view LoadingBar shows while a page loads: a FrameLayout holding one default
 * ProgressBar, placed in the middle by its layout params and created anew from the parent's
 * context on each call.
 */
package com.zenraro.zishi.Common;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.dyhdyh.widget.loading.factory.LoadingFactory;

/**
 * The loading view LoadingBar shows over a page: a progress spinner in the middle.
 */
public class CustomLoadingFactory implements LoadingFactory {

    @Override
    public View onCreateView(ViewGroup parent) {
        FrameLayout box = new FrameLayout(parent.getContext());
        ProgressBar progressBar = new ProgressBar(parent.getContext());
        // WRAP_CONTENT keeps the spinner at its own size, and Gravity.CENTER centres it in the
        // box.
        box.addView(progressBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return box;
    }
}
