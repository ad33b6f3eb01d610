/*
 * Stand-in for the BLE library cn.com.heaton.blelibrary (not served), written from the app's calls:
 * receives the outcome of one Ble.write.
 */
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BleWriteCallback<T> {
    /**
     * The device acknowledged the write; the characteristic's getValue() holds the written bytes.
     */
    public abstract void onWriteSuccess(T device, BluetoothGattCharacteristic characteristic);

    /**
     * The write could not be sent or the device refused it. failedCode is a GATT status or one of
     * Ble's ERROR_* codes. Nothing to do by default.
     */
    public void onWriteFailed(T device, int failedCode) {
    }
}
