/*
 * Stand-in for the BLE library cn.com.heaton.blelibrary (not served), written from the app's calls
 * in utils/BleUtils.java. It does the library's work over Android's Bluetooth LE API: scans with
 * BluetoothLeScanner for the scan period, connects with BluetoothDevice.connectGatt (retries, a
 * timeout per attempt and a limit on connections), discovers the configured service, writes and
 * reads its characteristics and switches notifications on by writing the CCC descriptor.
 * Callbacks run on the thread that delivers the Bluetooth event (the main thread for scans and
 * timeouts, the Bluetooth binder thread for GATT events).
 */
package cn.com.heaton.blelibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleReadCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

public class Ble<T extends BleDevice> {
    /** Error codes for onConnectException / onWriteFailed; GATT statuses are passed as they are. */
    public static final int ERROR_CONNECT_FAILED = 2001;
    public static final int ERROR_CONNECT_TIMEOUT = 2002;
    public static final int ERROR_MAX_CONNECT = 2003;
    public static final int ERROR_SERVICE_NOT_FOUND = 2004;
    public static final int ERROR_NOT_READY = 2005;
    public static final int ERROR_WRITE_REJECTED = 2006;

    /** Client Characteristic Configuration descriptor: switches notifications on and off. */
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Options options;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Handed to callers by getLocker; write and read hold it while they start an operation. */
    private final Object locker = new Object();
    /** Every device seen or connected, by address, so each address keeps one model object. */
    private final Map<String, T> devices = new HashMap<>();
    /** Connecting and connected devices, by address. */
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private final List<T> connectedDevices = new CopyOnWriteArrayList<>();

    private volatile boolean scanning;
    private volatile BleScanCallback<T> scanCallback;
    /** The scanner the running scan was started on. */
    private volatile BluetoothLeScanner scanner;
    /** Addresses reported in the current scan, used when ignoreRepeat is set. */
    private final Set<String> reported = new HashSet<>();
    private final Runnable scanPeriodEnd = this::stopScan;

    /**
     * The settings of a Ble instance; options() starts one and create builds the instance.
     */
    public static class Options {
        private boolean logBleEnable = true;
        private boolean throwBleException = true;
        private String logTag = "Ble";
        private boolean autoConnect;
        private boolean ignoreRepeat;
        private int connectFailedRetryCount;
        private long connectTimeout = 10 * 1000;
        private long scanPeriod = 10 * 1000;
        private int maxConnectNum = 7;
        private UUID uuidService;
        private UUID uuidWriteCha;
        private UUID uuidReadCha;
        private UUID uuidNotifyCha;

        /** Whether the library logs what it does (under the log tag). */
        public Options setLogBleEnable(boolean logBleEnable) {
            this.logBleEnable = logBleEnable;
            return this;
        }

        /**
         * true: exceptions of the Bluetooth API (a missing permission, a bad address) reach the
         * caller; false: they are logged and reported as a failed operation.
         */
        public Options setThrowBleException(boolean throwBleException) {
            this.throwBleException = throwBleException;
            return this;
        }

        public Options setLogTAG(String logTag) {
            this.logTag = logTag;
            return this;
        }

        /** The autoConnect argument of connectGatt: wait for the device instead of a direct connect. */
        public Options setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        /** true: each device is reported once per scan; false: every advertisement is reported. */
        public Options setIgnoreRepeat(boolean ignoreRepeat) {
            this.ignoreRepeat = ignoreRepeat;
            return this;
        }

        /** How many more attempts follow a failed or timed-out connect. */
        public Options setConnectFailedRetryCount(int connectFailedRetryCount) {
            this.connectFailedRetryCount = connectFailedRetryCount;
            return this;
        }

        /** Milliseconds one connect attempt may take. */
        public Options setConnectTimeout(long connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        /** Milliseconds a scan runs before it stops by itself. */
        public Options setScanPeriod(long scanPeriod) {
            this.scanPeriod = scanPeriod;
            return this;
        }

        /** Most devices connected (or connecting) at once. */
        public Options setMaxConnectNum(int maxConnectNum) {
            this.maxConnectNum = maxConnectNum;
            return this;
        }

        public Options setUuidService(UUID uuidService) {
            this.uuidService = uuidService;
            return this;
        }

        public Options setUuidWriteCha(UUID uuidWriteCha) {
            this.uuidWriteCha = uuidWriteCha;
            return this;
        }

        public Options setUuidReadCha(UUID uuidReadCha) {
            this.uuidReadCha = uuidReadCha;
            return this;
        }

        public Options setUuidNotifyCha(UUID uuidNotifyCha) {
            this.uuidNotifyCha = uuidNotifyCha;
            return this;
        }

        public <T extends BleDevice> Ble<T> create(Context context) {
            return new Ble<>(this, context);
        }
    }

    public static Options options() {
        return new Options();
    }

    private Ble(Options options, Context context) {
        this.options = options;
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Looked up on each use, so a Bluetooth stack that was restarted is picked up. */
    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    public Object getLocker() {
        return locker;
    }

    /**
     * The phone has a Bluetooth adapter and supports Bluetooth LE.
     */
    public boolean isSupportBle(Context context) {
        return adapter() != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBleEnable() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * A scan also ends when Bluetooth went off or was restarted under it.
     */
    public boolean isScanning() {
        if (scanning) {
            BluetoothAdapter adapter = adapter();
            if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() != scanner) {
                log("scan ended with Bluetooth");
                endScan();
            }
        }
        return scanning;
    }

    /**
     * Connections made before Bluetooth went off or was restarted are gone: their devices are
     * reported disconnected.
     */
    private void dropLostLinks() {
        BluetoothAdapter adapter = adapter();
        for (Link link : links.values()) {
            if (adapter == null || !adapter.isEnabled() || link.adapter != adapter) {
                link.closeGatt();
                link.finish(0);
            }
        }
    }

    //region scan

    /**
     * Scans for the scan period, reporting devices to callback, then calls its onStop. Does
     * nothing while a scan runs or while Bluetooth is off.
     */
    public void startScan(BleScanCallback<T> callback) {
        if (isScanning() || callback == null) {
            return;
        }
        dropLostLinks();
        BluetoothLeScanner scanner = isBleEnable() ? adapter().getBluetoothLeScanner() : null;
        if (scanner == null) {
            log("startScan: Bluetooth is off");
            return;
        }
        synchronized (reported) {
            reported.clear();
        }
        scanCallback = callback;
        this.scanner = scanner;
        // Set before startScan: results may arrive while it runs.
        scanning = true;
        handler.postDelayed(scanPeriodEnd, options.scanPeriod);
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        try {
            scanner.startScan(null, settings, leScanCallback);
            log("scan started");
        } catch (RuntimeException e) {
            endScan();
            fail(e);
        }
    }

    public void stopScan() {
        if (!scanning) {
            return;
        }
        BluetoothLeScanner scanner = this.scanner;
        try {
            if (scanner != null) {
                scanner.stopScan(leScanCallback);
            }
        } catch (RuntimeException e) {
            fail(e);
        } finally {
            endScan();
        }
    }

    /** Marks the scan finished and tells its callback, once. */
    private void endScan() {
        handler.removeCallbacks(scanPeriodEnd);
        BleScanCallback<T> callback = scanCallback;
        scanCallback = null;
        scanner = null;
        scanning = false;
        log("scan stopped");
        if (callback != null) {
            callback.onStop();
        }
    }

    private final ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            report(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            log("scan failed: " + errorCode);
            endScan();
        }
    };

    private void report(ScanResult result) {
        BleScanCallback<T> callback = scanCallback;
        if (!scanning || callback == null || result.getDevice() == null) {
            return;
        }
        BluetoothDevice remote = result.getDevice();
        ScanRecord record = result.getScanRecord();
        String name = record != null ? record.getDeviceName() : null;
        if (name == null) {
            name = systemName(remote);
        }
        T device = deviceFor(remote.getAddress(), name);
        if (options.ignoreRepeat) {
            synchronized (reported) {
                if (!reported.add(remote.getAddress())) {
                    return;
                }
            }
        }
        callback.onLeScan(device, result.getRssi(), record != null ? record.getBytes() : null);
    }

    private String systemName(BluetoothDevice remote) {
        try {
            return remote.getName();
        } catch (SecurityException e) {
            fail(e);
            return null;
        }
    }

    /** The one model object of an address; a non-null name replaces the stored one. */
    @SuppressWarnings("unchecked")
    private T deviceFor(String address, String name) {
        synchronized (devices) {
            T device = devices.get(address);
            if (device == null) {
                device = (T) new BleDevice(address, name);
                devices.put(address, device);
            } else if (name != null) {
                device.setBleName(name);
            }
            return device;
        }
    }

    //endregion

    //region connection

    /**
     * Starts connecting; every state change, the final failure and readiness reach callback.
     * Returns false when the device is already connected or connecting, or cannot be connected.
     */
    public boolean connect(T device, BleConnectCallback<T> callback) {
        BluetoothAdapter adapter = adapter();
        if (device == null || callback == null || adapter == null) {
            return false;
        }
        dropLostLinks();
        if (links.containsKey(device.getBleAddress())) {
            log("connect: already connecting or connected " + device.getBleAddress());
            return false;
        }
        if (links.size() >= options.maxConnectNum) {
            log("connect: already " + links.size() + " connections");
            callback.onConnectException(device, ERROR_MAX_CONNECT);
            return false;
        }
        BluetoothDevice remote;
        try {
            remote = adapter.getRemoteDevice(device.getBleAddress());
        } catch (IllegalArgumentException e) {
            fail(e);
            callback.onConnectException(device, ERROR_CONNECT_FAILED);
            return false;
        }
        synchronized (devices) {
            devices.put(device.getBleAddress(), device);
        }
        Link link = new Link(adapter, device, remote, callback);
        links.put(device.getBleAddress(), link);
        device.setConnectionState(BleDevice.CONNECTING);
        callback.onConnectionChanged(device);
        link.attempt();
        return true;
    }

    /**
     * Disconnects a connected device, or gives up connecting one; the callback of connect sees
     * the device disconnected.
     */
    public void disconnect(T device) {
        Link link = device != null ? links.get(device.getBleAddress()) : null;
        if (link != null) {
            link.close();
        }
    }

    public List<T> getConnectedDevices() {
        dropLostLinks();
        return new ArrayList<>(connectedDevices);
    }

    //endregion

    //region data

    /**
     * Writes data to the write characteristic. True when the write was sent; the acknowledgement
     * (or a refusal) arrives at callback. A write that cannot be sent is reported to onWriteFailed
     * at once and returns false.
     */
    public boolean write(T device, byte[] data, BleWriteCallback<T> callback) {
        synchronized (locker) {
            Link link = device != null ? links.get(device.getBleAddress()) : null;
            BluetoothGatt gatt = link != null ? link.readyGatt() : null;
            BluetoothGattCharacteristic characteristic = link != null ? link.characteristic(gatt, options.uuidWriteCha) : null;
            if (characteristic == null || data == null) {
                log("write: device not ready");
                if (device != null && callback != null) {
                    callback.onWriteFailed(device, ERROR_NOT_READY);
                }
                return false;
            }
            // A refused write leaves the slot to the write still in flight.
            BleWriteCallback<T> previous = link.writeCallback;
            link.writeCallback = callback;
            // The value stays on the characteristic for the callbacks that read getValue().
            characteristic.setValue(data);
            boolean sent;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    sent = gatt.writeCharacteristic(characteristic, data, characteristic.getWriteType())
                            == BluetoothStatusCodes.SUCCESS;
                } else {
                    sent = gatt.writeCharacteristic(characteristic);
                }
            } catch (SecurityException e) {
                fail(e);
                sent = false;
            }
            if (!sent) {
                log("write: refused by the system");
                link.writeCallback = previous;
                if (callback != null) {
                    callback.onWriteFailed(device, ERROR_WRITE_REJECTED);
                }
            }
            return sent;
        }
    }

    /**
     * Reads the read characteristic; the value arrives at callback.onReadSuccess. False when the
     * read could not be started.
     */
    public boolean read(T device, BleReadCallback<T> callback) {
        synchronized (locker) {
            Link link = device != null ? links.get(device.getBleAddress()) : null;
            BluetoothGatt gatt = link != null ? link.readyGatt() : null;
            BluetoothGattCharacteristic characteristic = link != null ? link.characteristic(gatt, options.uuidReadCha) : null;
            if (characteristic == null) {
                log("read: device not ready");
                return false;
            }
            BleReadCallback<T> previous = link.readCallback;
            link.readCallback = callback;
            try {
                if (gatt.readCharacteristic(characteristic)) {
                    return true;
                }
            } catch (SecurityException e) {
                fail(e);
            }
            link.readCallback = previous;
            return false;
        }
    }

    /**
     * Switches the notify characteristic's notifications on or off: locally with
     * setCharacteristicNotification and on the device through its CCC descriptor. Notifications
     * reach callback.onChanged.
     */
    public boolean enableNotify(T device, boolean enable, BleNotifyCallback<T> callback) {
        Link link = device != null ? links.get(device.getBleAddress()) : null;
        BluetoothGatt gatt = link != null ? link.readyGatt() : null;
        BluetoothGattCharacteristic characteristic = link != null ? link.characteristic(gatt, options.uuidNotifyCha) : null;
        if (characteristic == null) {
            log("enableNotify: device not ready");
            return false;
        }
        try {
            if (!gatt.setCharacteristicNotification(characteristic, enable)) {
                log("enableNotify: refused by the system");
                return false;
            }
            link.notifyCallback = enable ? callback : null;
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR);
            if (descriptor == null) {
                return true;
            }
            byte[] value = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS;
            }
            descriptor.setValue(value);
            return gatt.writeDescriptor(descriptor);
        } catch (SecurityException e) {
            fail(e);
            return false;
        }
    }

    //endregion

    private void log(String message) {
        if (options.logBleEnable) {
            Log.d(options.logTag, message);
        }
    }

    /** Rethrows e when throwBleException is set; otherwise logs it and the caller reports a failure. */
    private void fail(RuntimeException e) {
        if (options.throwBleException) {
            throw e;
        }
        log(Log.getStackTraceString(e));
    }

    /**
     * The GATT connection of one device: its attempts, its pending write/read callbacks and its
     * notify callback. It receives the device's GATT events.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothAdapter adapter;
        final T device;
        final BluetoothDevice remote;
        final BleConnectCallback<T> connectCallback;
        volatile BluetoothGatt gatt;
        int retries;
        volatile boolean closing;
        volatile boolean finished;
        volatile BleWriteCallback<T> writeCallback;
        volatile BleReadCallback<T> readCallback;
        volatile BleNotifyCallback<T> notifyCallback;
        final Runnable timeout;

        Link(BluetoothAdapter adapter, T device, BluetoothDevice remote, BleConnectCallback<T> connectCallback) {
            this.adapter = adapter;
            this.device = device;
            this.remote = remote;
            this.connectCallback = connectCallback;
            this.timeout = () -> {
                if (!finished && device.isConnecting()) {
                    log("connect timeout " + device.getBleAddress());
                    retryOrFail(ERROR_CONNECT_TIMEOUT);
                }
            };
        }

        /** One connect attempt, bounded by the connect timeout. */
        void attempt() {
            handler.removeCallbacks(timeout);
            handler.postDelayed(timeout, options.connectTimeout);
            BluetoothGatt opened = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    opened = remote.connectGatt(context, options.autoConnect, this, BluetoothDevice.TRANSPORT_LE);
                } else {
                    opened = remote.connectGatt(context, options.autoConnect, this);
                }
            } catch (SecurityException e) {
                handler.removeCallbacks(timeout);
                finish(ERROR_CONNECT_FAILED);
                fail(e);
                return;
            }
            if (opened == null) {
                retryOrFail(ERROR_CONNECT_FAILED);
                return;
            }
            if (gatt == null) {
                gatt = opened;
            }
            log("connecting " + device.getBleAddress() + ", attempt " + (retries + 1));
        }

        /** After a failed attempt: the next attempt while retries remain, else the end. */
        void retryOrFail(int errorCode) {
            handler.removeCallbacks(timeout);
            closeGatt();
            if (!closing && retries < options.connectFailedRetryCount) {
                retries++;
                attempt();
            } else {
                finish(closing ? 0 : errorCode);
            }
        }

        void close() {
            closing = true;
            handler.removeCallbacks(timeout);
            BluetoothGatt current = gatt;
            if (device.isConnected() && current != null) {
                try {
                    // onConnectionStateChange finishes the link.
                    current.disconnect();
                    return;
                } catch (SecurityException e) {
                    fail(e);
                }
            }
            closeGatt();
            finish(0);
        }

        void closeGatt() {
            BluetoothGatt current = gatt;
            gatt = null;
            if (current != null) {
                try {
                    current.close();
                } catch (SecurityException e) {
                    fail(e);
                }
            }
        }

        /** Ends the link: the device is disconnected; errorCode 0 means no failure to report. */
        void finish(int errorCode) {
            if (finished) {
                return;
            }
            finished = true;
            links.remove(device.getBleAddress(), this);
            connectedDevices.remove(device);
            writeCallback = null;
            readCallback = null;
            notifyCallback = null;
            device.setConnectionState(BleDevice.DISCONNECTED);
            log("disconnected " + device.getBleAddress());
            connectCallback.onConnectionChanged(device);
            if (errorCode != 0) {
                connectCallback.onConnectException(device, errorCode);
            }
        }

        BluetoothGatt readyGatt() {
            return device.isConnected() ? gatt : null;
        }

        BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, UUID uuid) {
            if (gatt == null || uuid == null) {
                return null;
            }
            BluetoothGattService service = gatt.getService(options.uuidService);
            return service != null ? service.getCharacteristic(uuid) : null;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (gatt == null && device.isConnecting()) {
                // The event came before connectGatt returned.
                gatt = g;
            }
            if (finished || g != gatt) {
                // An attempt given up earlier.
                g.close();
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                handler.removeCallbacks(timeout);
                if (closing) {
                    g.disconnect();
                    return;
                }
                device.setConnectionState(BleDevice.CONNECTED);
                connectedDevices.add(device);
                log("connected " + device.getBleAddress());
                connectCallback.onConnectionChanged(device);
                if (!g.discoverServices()) {
                    log("discoverServices refused");
                    g.disconnect();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (device.isConnecting()) {
                    retryOrFail(status != BluetoothGatt.GATT_SUCCESS ? status : ERROR_CONNECT_FAILED);
                } else {
                    closeGatt();
                    finish(0);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (finished || !device.isConnected()) {
                return;
            }
            if (options.uuidService != null
                    && (status != BluetoothGatt.GATT_SUCCESS || g.getService(options.uuidService) == null)) {
                log("service " + options.uuidService + " not found, status " + status);
                connectCallback.onConnectException(device, ERROR_SERVICE_NOT_FOUND);
                g.disconnect();
                return;
            }
            log("ready " + device.getBleAddress());
            connectCallback.onReady(device);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            BleWriteCallback<T> callback = writeCallback;
            writeCallback = null;
            if (callback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onWriteSuccess(device, characteristic);
            } else {
                callback.onWriteFailed(device, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            BleReadCallback<T> callback = readCallback;
            readCallback = null;
            if (callback != null && status == BluetoothGatt.GATT_SUCCESS) {
                callback.onReadSuccess(device, characteristic);
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                log("read failed: " + status);
            }
        }

        /** Since API 33 the value comes apart; it is put on the characteristic for the callback. */
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            characteristic.setValue(value);
            onCharacteristicRead(g, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            BleNotifyCallback<T> callback = notifyCallback;
            if (callback != null && characteristic.getUuid().equals(options.uuidNotifyCha)) {
                callback.onChanged(device, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            characteristic.setValue(value);
            onCharacteristicChanged(g, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            log("descriptor " + descriptor.getUuid() + " written, status " + status);
        }
    }
}
