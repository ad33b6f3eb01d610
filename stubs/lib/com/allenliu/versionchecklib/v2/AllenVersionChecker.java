/*
 * Stand-in for the AllenVersionChecker update-check library, written from the app's calls only:
 * the entry point of a version request.
 */
package com.allenliu.versionchecklib.v2;

import com.allenliu.versionchecklib.v2.builder.RequestVersionBuilder;

public class AllenVersionChecker {

    private static AllenVersionChecker instance;

    public static synchronized AllenVersionChecker getInstance() {
        if (instance == null) {
            instance = new AllenVersionChecker();
        }
        return instance;
    }

    /**
     * Starts describing a request for the latest version.
     */
    public RequestVersionBuilder requestVersion() {
        return new RequestVersionBuilder();
    }
}
