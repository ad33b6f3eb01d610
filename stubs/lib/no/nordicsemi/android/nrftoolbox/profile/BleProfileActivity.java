/*
 * Stand-in for the nRF Toolbox profile code (app source, not a library): BleProfileActivity,
 * written from MainActivity's calls and overrides only. An AppCompatActivity for one Bluetooth LE
 * profile: it creates the profile's manager (initializeManager) and its view (onCreateView), lets
 * the user pick a device that offers getFilterUUID() (the action_connect button: a scan filtered
 * on that service, the found devices listed in a dialog), connects the manager to the picked
 * device and receives the manager's callbacks. A second press while connected disconnects.
 */
package no.nordicsemi.android.nrftoolbox.profile;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenraro.zishi.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManagerCallbacks;

public abstract class BleProfileActivity extends AppCompatActivity implements BleManagerCallbacks {
    private static final String TAG = "BleProfileActivity";
    private static final int REQUEST_SCAN_PERMISSIONS = 1021;
    private static final long SCAN_PERIOD = 10 * 1000;

    private LoggableBleManager<? extends BleManagerCallbacks> mBleManager;
    private String mDeviceName;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner mScanner;
    private boolean mScanning;
    private final List<BluetoothDevice> mFoundDevices = new ArrayList<>();
    private ArrayAdapter<String> mFoundAdapter;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onDeviceFound(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "scan failed: " + errorCode);
            mScanning = false;
        }
    };

    private final Runnable mStopScanRunnable = this::stopScan;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBleManager = initializeManager();
        onCreateView(savedInstanceState);
        View connectButton = findViewById(R.id.action_connect);
        if (connectButton != null) {
            connectButton.setOnClickListener(this::onConnectClicked);
        }
        setDefaultUI();
    }

    @Override
    protected void onDestroy() {
        stopScan();
        // the manager outlives this screen; leave no link behind when the screen is closed for good
        if (isFinishing() && isDeviceConnected()) {
            mBleManager.disconnect().enqueue();
        }
        super.onDestroy();
    }

    /** Sets the content view of the profile screen. */
    protected abstract void onCreateView(Bundle savedInstanceState);

    /** The service a device must advertise to be offered in the device list. */
    protected abstract UUID getFilterUUID();

    /** String resource shown by the device list's about button. */
    protected abstract int getAboutTextId();

    /** String resource naming a device that advertises no name. */
    protected abstract int getDefaultDeviceName();

    /** String resource titling the device list. */
    protected abstract int getLoggerProfileTitle();

    /** Puts the profile's views in their not-connected state. */
    protected abstract void setDefaultUI();

    /** Creates the manager for this profile and registers this activity as its callbacks. */
    protected abstract LoggableBleManager<? extends BleManagerCallbacks> initializeManager();

    protected boolean isDeviceConnected() {
        // The Nordic manager answers isConnected only after a connect was asked for.
        return mBleManager != null && mDeviceName != null && mBleManager.isConnected();
    }

    /**
     * The connect button: disconnects a connected device, otherwise lists the devices offering
     * getFilterUUID() for the user to pick one.
     */
    public void onConnectClicked(View view) {
        if (isDeviceConnected()) {
            mBleManager.disconnect().enqueue();
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Toast.makeText(this, "设备不支持蓝牙", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!adapter.isEnabled()) {
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            return;
        }
        String[] permissions = getScanPermissions();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_SCAN_PERMISSIONS);
                return;
            }
        }
        showDeviceList(adapter);
    }

    private String[] getScanPermissions() {
        if (Build.VERSION.SDK_INT >= 31) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_SCAN_PERMISSIONS) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (grantResults.length > 0) {
            onConnectClicked(null);
        }
    }

    private void showDeviceList(BluetoothAdapter adapter) {
        mFoundDevices.clear();
        mFoundAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getLoggerProfileTitle())
                .setAdapter(mFoundAdapter, (d, which) -> {
                    stopScan();
                    BluetoothDevice device = mFoundDevices.get(which);
                    onDeviceSelected(device, device.getName());
                })
                .setNeutralButton("关于", (d, which) -> new AlertDialog.Builder(this)
                        .setTitle(getLoggerProfileTitle())
                        .setMessage(getAboutTextId())
                        .setPositiveButton("确定", null)
                        .show())
                .setNegativeButton("取消", null)
                .create();
        dialog.setOnDismissListener(d -> stopScan());
        dialog.show();
        startScan(adapter);
    }

    private void startScan(BluetoothAdapter adapter) {
        stopScan();
        mScanner = adapter.getBluetoothLeScanner();
        if (mScanner == null) {
            return;
        }
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(getFilterUUID())).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        mScanner.startScan(Collections.singletonList(filter), settings, mScanCallback);
        mScanning = true;
        mHandler.postDelayed(mStopScanRunnable, SCAN_PERIOD);
    }

    private void stopScan() {
        mHandler.removeCallbacks(mStopScanRunnable);
        if (mScanning && mScanner != null) {
            mScanner.stopScan(mScanCallback);
        }
        mScanning = false;
    }

    private void onDeviceFound(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        if (device == null || mFoundAdapter == null || mFoundDevices.contains(device)) {
            return;
        }
        String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        if (TextUtils.isEmpty(name)) {
            name = device.getName();
        }
        if (TextUtils.isEmpty(name)) {
            name = getString(getDefaultDeviceName());
        }
        mFoundDevices.add(device);
        mFoundAdapter.add(name + "\n" + device.getAddress());
    }

    /**
     * Connects the manager to the device; a null name stands for the profile's default name.
     */
    public void onDeviceSelected(@NonNull BluetoothDevice device, @Nullable String name) {
        mDeviceName = !TextUtils.isEmpty(name) ? name : getString(getDefaultDeviceName());
        Log.i(TAG, "connecting to " + mDeviceName + " (" + device.getAddress() + ")");
        mBleManager.connect(device)
                .retry(3, 100)
                .useAutoConnect(false)
                .enqueue();
    }

    @Override
    public void onDeviceConnecting(@NonNull BluetoothDevice device) {
        Log.i(TAG, "connecting: " + device.getAddress());
    }

    @Override
    public void onDeviceConnected(@NonNull BluetoothDevice device) {
        Log.i(TAG, "connected: " + mDeviceName);
    }

    @Override
    public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {
        Log.i(TAG, "disconnecting: " + mDeviceName);
    }

    @Override
    public void onDeviceDisconnected(@NonNull BluetoothDevice device) {
        Log.i(TAG, "disconnected: " + mDeviceName);
        setDefaultUI();
    }

    @Override
    public void onLinkLossOccurred(@NonNull BluetoothDevice device) {
        Log.w(TAG, "link lost: " + mDeviceName);
        setDefaultUI();
    }

    @Override
    public void onServicesDiscovered(@NonNull BluetoothDevice device, boolean optionalServicesFound) {
        Log.i(TAG, "services discovered, optional found: " + optionalServicesFound);
    }

    @Override
    public void onDeviceReady(@NonNull BluetoothDevice device) {
        Log.i(TAG, "ready: " + mDeviceName);
    }

    @Override
    public void onBondingRequired(@NonNull BluetoothDevice device) {
        Log.i(TAG, "bonding required: " + mDeviceName);
    }

    @Override
    public void onBonded(@NonNull BluetoothDevice device) {
        Log.i(TAG, "bonded: " + mDeviceName);
    }

    @Override
    public void onBondingFailed(@NonNull BluetoothDevice device) {
        Log.w(TAG, "bonding failed: " + mDeviceName);
    }

    @Override
    public void onError(@NonNull BluetoothDevice device, @NonNull String message, int errorCode) {
        Log.e(TAG, "error " + errorCode + ": " + message);
    }

    @Override
    public void onDeviceNotSupported(@NonNull BluetoothDevice device) {
        // the manager disconnects such a device itself
        Log.w(TAG, "device not supported: " + device.getAddress());
        Toast.makeText(this, "设备不支持该功能", Toast.LENGTH_SHORT).show();
    }
}
