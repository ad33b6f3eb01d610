/*
 * Stand-in for the BLE library cn.com.heaton.blelibrary (not served), written from the app's calls:
 * receives the notifications of the configured notify characteristic after Ble.enableNotify.
 */
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BleNotifyCallback<T> {
    /**
     * The characteristic's getValue() holds the notified bytes.
     */
    public abstract void onChanged(T device, BluetoothGattCharacteristic characteristic);
}
