/*
 * Stand-in for the heart-rate belt (test side), answering through Robolectric's Bluetooth shadows
 * the way EmsSuit does. advertise() makes it visible to Bluetooth LE scans under its name and the
 * Heart Rate service (180d). Each GATT connection the app opens to it is accepted and offers
 * service 180d with the Heart Rate Measurement characteristic (2a37, notify) and its CCC
 * descriptor. measure() sends the given measurement bytes as a notification once the app has
 * switched notifications on; turnOff() drops the link from the belt's side.
 */
package com.zenraro.zishi.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

public class HeartRateBelt {
    public static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final String name;
    /** The app's latest connection and the measurement characteristic it sees. */
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic measurement;

    /**
     * @param address the belt's Bluetooth address, e.g. "00:11:22:33:44:66"
     * @param name    the advertised name
     */
    public HeartRateBelt(String address, String name) {
        this.name = name;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /**
     * Starts advertising: every scan started from now on finds the belt, and scans running now
     * (when their filters match) get the advertisement at once.
     */
    public void advertise(int rssi) {
        EmsSuit.advertise(device, EmsSuit.advertisingData(name, 0x180D), rssi);
    }

    /** Whether the app holds an open link to the belt. */
    public boolean isConnected() {
        BluetoothGatt g = gatt;
        return g != null && shadowOf(g).isConnected() && !shadowOf(g).isClosed();
    }

    /**
     * Sends one Heart Rate Measurement (flags byte first) as a notification; answers false when the
     * app is not connected or has not switched notifications on.
     */
    public boolean measure(byte... value) {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic c = measurement;
        if (!isConnected() || !Arrays.equals(c.getDescriptor(EmsSuit.CCC).getValue(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return false;
        }
        c.setValue(value);
        shadowOf(g).getGattCallback().onCharacteristicChanged(g, c, value);
        return true;
    }

    /** The belt switched off or out of range: the link drops from its side. */
    public void turnOff() {
        BluetoothGatt g = gatt;
        if (g != null) {
            shadowOf(g).notifyDisconnection(device.getAddress());
        }
    }


    /**
     * A new GATT connection from the app (connectGatt): the Heart Rate service becomes
     * discoverable and the connection is made once the main looper runs.
     */
    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic hr = new BluetoothGattCharacteristic(MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        hr.addDescriptor(new BluetoothGattDescriptor(EmsSuit.CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(hr);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(hr);
        gatt = newGatt;
        measurement = hr;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!shadowGatt.isClosed()) {
                shadowGatt.notifyConnection(device.getAddress());
            }
        });
    }
}
