/*
 * Stand-in for the dyhdyh loading-overlay library, written from the app's calls only:
 * makes the view that LoadingBar shows while something loads.
 */
package com.dyhdyh.widget.loading.factory;

import android.view.View;
import android.view.ViewGroup;

public interface LoadingFactory {

    /**
     * Creates the loading view; parent is the ViewGroup it will be added to.
     */
    View onCreateView(ViewGroup parent);
}
