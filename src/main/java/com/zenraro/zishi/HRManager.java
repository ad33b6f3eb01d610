/*
 * The heart-rate belt over the Nordic BLE library: the Heart Rate service (0x180D) with its
 * measurement characteristic (0x2A37, notified) and, when present, the Body Sensor Location
 * (0x2A38, read once) and the Battery service's level (0x2A19, read and notified). Each
 * measurement is parsed by its flags and handed to HRManagerCallbacks.
 */
package com.zenraro.zishi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.nrftoolbox.profile.LoggableBleManager;

/**
 * One instance per process. The characteristic fields are filled during service discovery by
 * HeartRateGattCallback and set back to null on disconnect, so they hold values only while a belt
 * is connected.
 */
public class HRManager extends LoggableBleManager<HRManagerCallbacks> {
    private static final String TAG = "HRManager";

    public static final UUID HR_SERVICE_UUID = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");
    private static final UUID HR_MEASUREMENT_UUID = UUID.fromString("00002A37-0000-1000-8000-00805f9b34fb");
    private static final UUID BODY_SENSOR_LOCATION_UUID = UUID.fromString("00002A38-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

    /**
     * Built on the application context, so the single instance does not hold on to the activity
     * that first asked for it.
     */
    private static HRManager managerInstance;

    private BluetoothGattCharacteristic mHeartRateCharacteristic;
    private BluetoothGattCharacteristic mBodySensorLocationCharacteristic;
    private BluetoothGattCharacteristic mBatteryLevelCharacteristic;

    /**
     * One manager for the app, kept on the application context.
     */
    public static synchronized HRManager getInstance(final Context context) {
        // getInstance is synchronized, so two threads calling it at once cannot each build a
        // manager.
        if (managerInstance == null) {
            managerInstance = new HRManager(context.getApplicationContext());
        }
        return managerInstance;
    }

    private HRManager(final Context context) {
        super(context);
    }

    @NonNull
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return new HeartRateGattCallback();
    }

    private class HeartRateGattCallback extends BleManagerGattCallback {

        @Override
        protected boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {
            final BluetoothGattService service = gatt.getService(HR_SERVICE_UUID);
            if (service != null) {
                mHeartRateCharacteristic = service.getCharacteristic(HR_MEASUREMENT_UUID);
            }
            // The belt is accepted only if it has the Heart Rate service with a measurement
            // characteristic that can notify. When the service is missing, the field stays null
            // because onDeviceDisconnected cleared it after the last connection.
            return mHeartRateCharacteristic != null
                    && (mHeartRateCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
        }

        @Override
        protected boolean isOptionalServiceSupported(@NonNull final BluetoothGatt gatt) {
            final BluetoothGattService service = gatt.getService(HR_SERVICE_UUID);
            if (service != null) {
                mBodySensorLocationCharacteristic = service.getCharacteristic(BODY_SENSOR_LOCATION_UUID);
            }
            final BluetoothGattService batteryService = gatt.getService(BATTERY_SERVICE_UUID);
            if (batteryService != null) {
                mBatteryLevelCharacteristic = batteryService.getCharacteristic(BATTERY_LEVEL_UUID);
            }
            // Returns true when either optional characteristic exists, and each one found is set
            // up separately in initialize.
            return mBodySensorLocationCharacteristic != null || mBatteryLevelCharacteristic != null;
        }

        @Override
        protected void initialize() {
            if (mBodySensorLocationCharacteristic != null) {
                // The sensor location is read once, and only a value that parses as uint8 reaches
                // the callbacks.
                readCharacteristic(mBodySensorLocationCharacteristic)
                        .with((device, data) -> {
                            final Integer location = data.getIntValue(Data.FORMAT_UINT8, 0);
                            if (location != null) {
                                callbacks.onBodySensorLocationReceived(device, location);
                            }
                        })
                        .enqueue();
            }
            if (mBatteryLevelCharacteristic != null) {
                // Battery level is read once now; later changes arrive only if the characteristic
                // can notify. Both paths go through onBatteryLevel.
                readCharacteristic(mBatteryLevelCharacteristic).with(HRManager.this::onBatteryLevel).enqueue();
                if ((mBatteryLevelCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    setNotificationCallback(mBatteryLevelCharacteristic).with(HRManager.this::onBatteryLevel);
                    enableNotifications(mBatteryLevelCharacteristic).enqueue();
                }
            }
            // The handler is registered before notifications are enabled, so the first measurement
            // already has a receiver. The field is non-null here because
            // isRequiredServiceSupported passed.
            setNotificationCallback(mHeartRateCharacteristic).with(HRManager.this::onHeartRateMeasurement);
            enableNotifications(mHeartRateCharacteristic).enqueue();
        }

        @Override
        protected void onDeviceDisconnected() {
            // Cleared so the next connection's discovery starts empty and no characteristic from
            // an old GATT session is reused.
            mHeartRateCharacteristic = null;
            mBodySensorLocationCharacteristic = null;
            mBatteryLevelCharacteristic = null;
        }
    }

    private void onBatteryLevel(@NonNull final BluetoothDevice device, @NonNull final Data data) {
        final Integer level = data.getIntValue(Data.FORMAT_UINT8, 0);
        // Levels above 100 are not percentages and are dropped; for example, a byte of 150 never
        // reaches the callbacks.
        if (level != null && level <= 100) {
            callbacks.onBatteryLevelChanged(device, level);
        }
    }

    /**
     * Heart Rate Measurement: flags (uint8), then the value (uint8, or uint16 when flags bit 0 is
     * set), then energy expended (uint16) when bit 3 is set, then RR intervals (uint16 each, all
     * that remain) when bit 4 is set. A value too short for its flags is logged and dropped.
     */
    private void onHeartRateMeasurement(@NonNull final BluetoothDevice device, @NonNull final Data data) {
        final int size = data.size();
        // The shortest valid packet is two bytes: the flags and an 8-bit value.
        if (size < 2) {
            Log.w(TAG, "invalid measurement: " + data);
            return;
        }
        final int flags = data.getIntValue(Data.FORMAT_UINT8, 0);
        final boolean value16Bit = (flags & 0x01) != 0;
        final boolean energyPresent = (flags & 0x08) != 0;
        final boolean rrPresent = (flags & 0x10) != 0;

        int offset = 1;
        // The check counts only the value and energy fields, because RR intervals take whatever
        // bytes remain. For example, flags 0x19 (bits 0, 3 and 4) need 1 + 2 + 2 = 5 bytes, so a
        // 4-byte packet is logged and dropped.
        if (size < offset + (value16Bit ? 2 : 1) + (energyPresent ? 2 : 0)) {
            Log.w(TAG, "invalid measurement: " + data);
            return;
        }
        // With flags 0 and bytes [0, 72], the value is read as uint8 at offset 1, giving 72 beats
        // per minute, and offset moves to 2.
        final int hrValue = data.getIntValue(value16Bit ? Data.FORMAT_UINT16 : Data.FORMAT_UINT8, offset);
        offset += value16Bit ? 2 : 1;

        Integer energy = null;
        if (energyPresent) {
            energy = data.getIntValue(Data.FORMAT_UINT16, offset);
            offset += 2;
        }

        List<Integer> rrIntervals = null;
        if (rrPresent) {
            rrIntervals = new ArrayList<>();
            // Takes whole uint16 pairs only. With an 8-bit value, offset starts at 2, so 8 bytes
            // give intervals at offsets 2, 4 and 6, and an odd 9th byte would be ignored.
            while (offset + 2 <= size) {
                rrIntervals.add(data.getIntValue(Data.FORMAT_UINT16, offset));
                offset += 2;
            }
        }
        // energy and rrIntervals are null when their flag is clear. The RR list can be empty when
        // bit 4 is set but no bytes follow.
        callbacks.onHeartRateMeasurementReceived(device, hrValue, energyPresent, energy, rrIntervals);
    }
}
