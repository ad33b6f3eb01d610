/*
 * Stand-in for the BLE library cn.com.heaton.blelibrary (not served), written from the app's calls:
 * receives the connection changes of a device that Ble.connect was asked to connect.
 */
package cn.com.heaton.blelibrary.ble.callback;

public abstract class BleConnectCallback<T> {
    /**
     * The device's state changed: check isConnected / isConnecting on it.
     */
    public abstract void onConnectionChanged(T device);

    /**
     * Connecting failed for good (after the retries), or the connected device lacks the configured
     * service. errorCode is a GATT status or one of Ble's ERROR_* codes. Nothing to do by default.
     */
    public void onConnectException(T device, int errorCode) {
    }

    /**
     * The device is connected and its configured service was discovered: it can be written, read
     * and subscribed to now. Nothing to do by default.
     */
    public void onReady(T device) {
    }
}
