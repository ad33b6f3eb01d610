/*
 * Holds a custom permission name string scoped to this app's package.
 */
package com.zenraro.zishi;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.zenraro.zishi.permission.JPUSH_MESSAGE";
    }
}
