/*
 * What HRManager reports about a heart-rate belt, besides the connection events of the Nordic
 * BleManagerCallbacks.
 */
package com.zenraro.zishi;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import no.nordicsemi.android.ble.BleManagerCallbacks;

public interface HRManagerCallbacks extends BleManagerCallbacks {

    /**
     * A Heart Rate Measurement notification.
     *
     * @param hrValue               beats per minute
     * @param energyExpandedPresent whether the belt sent the energy expended
     * @param energyExpanded        energy expended in kJ, null when not sent
     * @param rrIntervals           RR intervals in 1/1024 s, null when not sent
     */
    void onHeartRateMeasurementReceived(@NonNull BluetoothDevice device, @IntRange(from = 0) int hrValue,
                                        @Nullable Boolean energyExpandedPresent,
                                        @IntRange(from = 0) @Nullable Integer energyExpanded,
                                        @Nullable List<Integer> rrIntervals);

    /**
     * The Body Sensor Location value (0 other, 1 chest, 2 wrist, 3 finger, 4 hand, 5 ear lobe,
     * 6 foot).
     */
    void onBodySensorLocationReceived(@NonNull BluetoothDevice device, int sensorLocation);

    /**
     * The belt's battery level in percent, when it offers the Battery service.
     */
    void onBatteryLevelChanged(@NonNull BluetoothDevice device, int batteryLevel);
}
