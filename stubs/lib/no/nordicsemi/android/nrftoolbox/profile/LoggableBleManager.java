/*
 * Stand-in for the nRF Toolbox profile code (app source, not a library): LoggableBleManager,
 * written from the app's calls only. The Nordic BleManager of the served BLE library, with its
 * log messages going to android.util.Log.
 */
package no.nordicsemi.android.nrftoolbox.profile;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.BleManagerCallbacks;

public abstract class LoggableBleManager<T extends BleManagerCallbacks> extends BleManager<T> {
    private static final String TAG = "BleManager";

    public LoggableBleManager(@NonNull final Context context) {
        super(context);
    }

    @Override
    public void log(final int priority, @NonNull final String message) {
        Log.println(priority, TAG, message);
    }
}
