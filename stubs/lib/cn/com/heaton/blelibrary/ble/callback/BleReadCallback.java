/*
 * Stand-in for the BLE library cn.com.heaton.blelibrary (not served), written from the app's calls:
 * receives the value of one Ble.read.
 */
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BleReadCallback<T> {
    /**
     * The read succeeded; the characteristic's getValue() holds the bytes read. Nothing to do by
     * default.
     */
    public void onReadSuccess(T device, BluetoothGattCharacteristic characteristic) {
    }
}
