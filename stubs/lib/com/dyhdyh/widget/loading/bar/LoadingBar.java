/*
 * Stand-in for the dyhdyh loading-overlay library, written from the app's calls only:
 * shows a factory's loading view over a parent layout (as a full-size child of it) and removes
 * it on cancel.
 */
package com.dyhdyh.widget.loading.bar;

import android.view.View;
import android.view.ViewGroup;

import com.dyhdyh.widget.loading.factory.LoadingFactory;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class LoadingBar {

    /** The loading view shown for each parent (used on the main thread only). */
    private static final Map<View, WeakReference<View>> SHOWING = new WeakHashMap<>();

    private final View parent;
    private final ViewGroup host;
    private final View loadingView;

    private LoadingBar(View parent, ViewGroup host, View loadingView) {
        this.parent = parent;
        this.host = host;
        this.loadingView = loadingView;
    }

    public static LoadingBar make(View parent, LoadingFactory factory) {
        ViewGroup host = (ViewGroup) parent;
        return new LoadingBar(parent, host, factory.onCreateView(host));
    }

    /**
     * Shows the loading view, replacing one still shown for the same parent.
     */
    public void show() {
        cancel(parent);
        host.addView(loadingView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        SHOWING.put(parent, new WeakReference<>(loadingView));
    }

    /**
     * Removes the loading view shown for this parent, if any.
     */
    public static void cancel(View parent) {
        WeakReference<View> ref = SHOWING.remove(parent);
        View loadingView = ref == null ? null : ref.get();
        if (loadingView != null && loadingView.getParent() instanceof ViewGroup) {
            ((ViewGroup) loadingView.getParent()).removeView(loadingView);
        }
    }
}
