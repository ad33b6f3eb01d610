/*
 * Stand-in for the BLE library cn.com.heaton.blelibrary (not served), written from the app's calls:
 * the model of one Bluetooth LE device as the library reports it (address, advertised name and
 * connection state). Ble keeps one instance per address and updates its state.
 */
package cn.com.heaton.blelibrary.ble.model;

public class BleDevice {
    public static final int DISCONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;

    private final String bleAddress;
    private volatile String bleName;
    private volatile int connectionState = DISCONNECTED;

    public BleDevice(String bleAddress, String bleName) {
        this.bleAddress = bleAddress;
        this.bleName = bleName;
    }

    public String getBleAddress() {
        return bleAddress;
    }

    /**
     * The name from the latest advertisement, or the system's name for the device; may be null.
     */
    public String getBleName() {
        return bleName;
    }

    public void setBleName(String bleName) {
        this.bleName = bleName;
    }

    public boolean isConnected() {
        return connectionState == CONNECTED;
    }

    public boolean isConnecting() {
        return connectionState == CONNECTING;
    }

    /**
     * One of DISCONNECTED, CONNECTING, CONNECTED; set by Ble as the link changes.
     */
    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }
}
