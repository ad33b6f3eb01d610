/*
 * Stand-in for the one-channel EMS suit (test side), answering through Robolectric's Bluetooth
 * shadows. advertise() makes it visible to Bluetooth LE scans under its name and service fe50.
 * Each GATT connection the app opens to it is accepted and offers service fe50 with fe51 (write,
 * notify) and fe52 (read). Every write to fe51 is acknowledged (GATT success) and its bytes are
 * kept, in order, as the received commands. The battery request (Cmd.BATTERY) is answered with a
 * two-byte notification on fe51 (the battery value, high byte first) once the app has switched
 * notifications on through the CCC descriptor.
 */
package com.zenraro.zishi.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zenraro.zishi.Cmd;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class EmsSuit {
    public static final UUID SERVICE = UUID.fromString("0000fe50-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_NOTIFY = UUID.fromString("0000fe51-0000-1000-8000-00805f9b34fb");
    public static final UUID READ = UUID.fromString("0000fe52-0000-1000-8000-00805f9b34fb");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final String name;
    /** Every byte written to fe51, as 0..255, in the order received. */
    private final List<Integer> commands = new CopyOnWriteArrayList<>();
    /** 0x0F8C = 3980, which the control screen shows as 98%. */
    private volatile int battery = 0x0F8C;

    /**
     * @param address the suit's Bluetooth address, e.g. "00:11:22:33:44:55"
     * @param name    the advertised name; the app lists only names containing "EMS" (or "ADT")
     */
    public EmsSuit(String address, String name) {
        this.name = name;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /**
     * The phone side the launcher checks before scanning: Bluetooth LE supported and switched on.
     */
    public static void bluetoothOn(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Starts advertising: every scan started from now on finds the suit, and scans running now
     * get the advertisement at once.
     */
    public void advertise(int rssi) {
        advertise(device, advertisingData(), rssi);
    }

    /** Advertises that device with that data (HeartRateBelt's too). */
    static void advertise(BluetoothDevice device, byte[] data, int rssi) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(data), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            List<ScanFilter> filters = scan.scanFilters();
            if (scan.scanCallback() != null
                    && (filters == null || filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /**
     * The commands received so far (each written byte as 0..255), oldest first.
     */
    public List<Integer> getCommands() {
        return new ArrayList<>(commands);
    }

    /**
     * The value (0..0xFFFF) the next battery request is answered with.
     */
    public void setBattery(int battery) {
        this.battery = battery;
    }

    private byte[] batteryBytes() {
        int value = battery;
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    private byte[] advertisingData() {
        return advertisingData(name, 0xFE50);
    }

    /** Flags (LE only), the complete 16-bit service list (that one service) and the complete local name. */
    static byte[] advertisingData(String name, int service16) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] head = {2, 0x01, 0x06, 3, 0x03, (byte) service16, (byte) (service16 >> 8), (byte) (nameBytes.length + 1), 0x09};
        byte[] data = Arrays.copyOf(head, head.length + nameBytes.length);
        System.arraycopy(nameBytes, 0, data, head.length, nameBytes.length);
        return data;
    }

    /**
     * A new GATT connection from the app (connectGatt): the suit's service becomes discoverable,
     * its events pass through SuitSide, and the connection is made once the main looper runs.
     */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(WRITE_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        control.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic status = new BluetoothGattCharacteristic(READ,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        status.setValue(batteryBytes());
        service.addCharacteristic(control);
        service.addCharacteristic(status);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(control);
        shadowGatt.setGattCallback(new SuitSide(shadowGatt.getGattCallback(), control, status));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!shadowGatt.isClosed()) {
                shadowGatt.notifyConnection(device.getAddress());
            }
        });
    }

    /**
     * Sits between the shadow GATT and the app's callback: passes every event on and adds the
     * suit's part (keeping commands, answering the battery request).
     */
    private class SuitSide extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic control;
        private final BluetoothGattCharacteristic status;
        private volatile boolean notifying;

        SuitSide(BluetoothGattCallback app, BluetoothGattCharacteristic control, BluetoothGattCharacteristic status) {
            this.app = app;
            this.control = control;
            this.status = status;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int s, int newState) {
            app.onConnectionStateChange(gatt, s, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int s) {
            app.onServicesDiscovered(gatt, s);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int s) {
            boolean batteryRequest = false;
            byte[] value = characteristic.getValue();
            if (characteristic.getUuid().equals(WRITE_NOTIFY) && value != null) {
                for (byte b : value) {
                    commands.add(b & 0xff);
                    batteryRequest |= (b & 0xff) == Cmd.BATTERY.data;
                }
            }
            // the acknowledgement
            app.onCharacteristicWrite(gatt, characteristic, s);
            if (batteryRequest && notifying) {
                byte[] answer = batteryBytes();
                status.setValue(answer);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    app.onCharacteristicChanged(gatt, control, answer);
                } else {
                    control.setValue(answer);
                    app.onCharacteristicChanged(gatt, control);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int s) {
            app.onCharacteristicRead(gatt, characteristic, s);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int s) {
            app.onCharacteristicRead(gatt, characteristic, value, s);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int s) {
            if (descriptor.getUuid().equals(CCC) && descriptor.getCharacteristic() == control) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(gatt, descriptor, s);
        }
    }
}
