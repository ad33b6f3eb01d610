/*
 * Stand-in for the AllenVersionChecker update-check library, written from the app's calls only:
 * receives the reply of the version request on the main thread.
 */
package com.allenliu.versionchecklib.v2.callback;

import com.allenliu.versionchecklib.v2.builder.UIData;

public interface RequestVersionListener {

    /**
     * Gets the reply body; returns what the update dialog shows, or null for no dialog.
     */
    UIData onRequestVersionSuccess(String result);

    void onRequestVersionFailure(String message);
}
