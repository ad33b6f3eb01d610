/*
 * Stand-in for the BLE library cn.com.heaton.blelibrary (not served), written from the app's calls:
 * receives the devices a Ble scan finds and the end of the scan.
 */
package cn.com.heaton.blelibrary.ble.callback;

public abstract class BleScanCallback<T> {
    /**
     * One advertisement: the device, its signal strength and the raw advertising data (may be null).
     */
    public abstract void onLeScan(T device, int rssi, byte[] scanRecord);

    /**
     * The scan ended, by stopScan or after the scan period. Nothing to do by default.
     */
    public void onStop() {
    }
}
