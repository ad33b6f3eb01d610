/*
 * Shows a splash screen and then a list of Bluetooth LE devices. Before scanning it asks for
 * location and Bluetooth permissions and for Bluetooth to be switched on. Scan results and
 * connection changes arrive as numbered notifications from EventNotifyHelper; these update the
 * list adapter or record the current device. Tapping a connected device, or receiving notification
 * 1240, schedules an enable command through BleUtils on the list view's handler. A reply opens
 * OneChannelControlActivity or SMSWatchActivity, chosen by a stored preference, and a missing
 * reply sends the command again.
 */
package com.zenraro.zishi;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.btcontrol.OneChannelWorkItem;
import com.zenraro.zishi.utils.BleUtils;
import com.zenraro.zishi.utils.EventNotifyHelper;
import com.zenraro.zishi.utils.ToastUtil;
import com.zenraro.zishi.view.OneChannelDeviceAdapter;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class OneChannelLauncher extends AppCompatActivity
    implements EasyPermissions.PermissionCallbacks,
    EventNotifyHelper.NotificationCenterDelegate {
    private static final String TAG = "OneChannelLauncher";

    @BindView(R.id.devices_list)
    ListView mDevicesList;

    /**
     * Created in configureResultList, which onCreate calls before requestPermission, so the
     * adapter exists before reScan or any scan notification uses it.
     */
    OneChannelDeviceAdapter mAdapter;

    /**
     * Starts at zero, so the first tap always passes isClickable.
     */
    private long mLastClickTimestamp;

    @BindView(R.id.splash_layout)
    View mSplashLayout;

    @BindView(R.id.agreement_layout)
    View mAgreementLayout;

    @BindView(R.id.agreement_content)
    TextView mAgreementContent;
    /**
     * Fades the splash out once. The isShown check makes any later run do nothing after the splash
     * has gone.
     */
    private Runnable mHideSplashRunnable = () -> {
        if (mSplashLayout.isShown()) {
            AlphaAnimation animation = new AlphaAnimation(1f, 0);
            animation.setFillAfter(true);
            animation.setDuration(300);
            mSplashLayout.startAnimation(animation);
            mSplashLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Read from the starting intent's "type" extra, with a default of 1, and forwarded to
     * SMSWatchActivity.
     */
    private int type;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_channel_launch);
        // The fields marked with BindView are filled by this call, so no view may be used before
        // it.
        ButterKnife.bind(this);
        // Observers are registered before requestPermission because, with permissions already
        // granted, that call can start a scan at once, and this activity must receive the scan's
        // notifications.
        initEventObserver();
        configureResultList();
        requestPermission();
        mAgreementContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        type = getIntent().getIntExtra("type", 1);
        findViewById(R.id.returnBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeEventObserver();
        mDevicesList.removeCallbacks(mEnableCmdRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing before posting keeps at most one hide pending, and each resume restarts the
        // 1500 ms wait.
        mSplashLayout.removeCallbacks(mHideSplashRunnable);
        mSplashLayout.postDelayed(mHideSplashRunnable, 1500);
    }

    @Override
    protected void onPause() {
        // Cancels a pending hide so it cannot fire while the activity is paused. onResume posts it
        // again.
        mSplashLayout.removeCallbacks(mHideSplashRunnable);
        super.onPause();
    }

    private static final int RC_LOCATION_BLUETOOTH_PERM = 1001;
    /**
     * hasPermissions returns true only when all four of these are granted.
     */
    private static final String[] LOCATION_AND_BLUETOOTH = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private boolean hasLocationAndBluetoothPermissions() {
        return EasyPermissions.hasPermissions(this, LOCATION_AND_BLUETOOTH);
    }

    /**
     * With this annotation, EasyPermissions calls the method again once every permission under
     * RC_LOCATION_BLUETOOTH_PERM is granted, and that call then reaches initBle.
     */
    @AfterPermissionGranted(RC_LOCATION_BLUETOOTH_PERM)
    public void requestPermission() {
        if (hasLocationAndBluetoothPermissions()) {
            initBle();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_location_ble),
                    RC_LOCATION_BLUETOOTH_PERM, LOCATION_AND_BLUETOOTH);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Only logs the grant. Bluetooth setup runs through the annotated requestPermission
        // instead.
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The toast shows one of two labels depending on whether the permissions are now held. The
        // request itself is not retried here.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            // User returned from the app settings screen
            Toast.makeText(
                    this,
                    getString(
                            R.string.returned_from_app_settings_to_activity,
                            hasLocationAndBluetoothPermissions() ? "确认" : "取消"),
                    Toast.LENGTH_SHORT)
                    .show();
        }

        // Request code 1 is the Bluetooth enable prompt started in checkBluetoothStatus. Declining
        // it closes the launcher, and accepting it starts a scan directly, without clearing and
        // refilling the list the way reScan does.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {

            finish();

        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            BleUtils.getInstance().startScan();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void initEventObserver() {
        // Each id registered here is also removed in removeEventObserver. The two lists must stay
        // in step so that no id stays registered after onDestroy.
        EventNotifyHelper.getInstance().addObserver(this, 1234);
        EventNotifyHelper.getInstance().addObserver(this, 1235);
        EventNotifyHelper.getInstance().addObserver(this, 1236);
        EventNotifyHelper.getInstance().addObserver(this, 1237);
        EventNotifyHelper.getInstance().addObserver(this, 1233);
        EventNotifyHelper.getInstance().addObserver(this, 1232);
        EventNotifyHelper.getInstance().addObserver(this, 1238);
        EventNotifyHelper.getInstance().addObserver(this, 1240);
    }

    public void removeEventObserver() {
        EventNotifyHelper.getInstance().removeObserver(this, 1234);
        EventNotifyHelper.getInstance().removeObserver(this, 1235);
        EventNotifyHelper.getInstance().removeObserver(this, 1236);
        EventNotifyHelper.getInstance().removeObserver(this, 1237);
        EventNotifyHelper.getInstance().removeObserver(this, 1233);
        EventNotifyHelper.getInstance().removeObserver(this, 1232);
        EventNotifyHelper.getInstance().removeObserver(this, 1238);
        EventNotifyHelper.getInstance().removeObserver(this, 1240);
    }


    /**
     * The device that the enable command targets. It is set by a tap on a connected device or by
     * notifications 1235 and 1240, and it is read when mEnableCmdRunnable runs, not when it is
     * posted.
     */
    private BleDevice mDevice;


    @Override
    public void didReceivedNotification(int id, Object... args) {
        // For ids 1235, 1233 and 1240, args must hold a BleDevice at index 0. A null entry is
        // ignored, and an empty args array throws.
        if (id == 1235) {
            BleDevice bleDevice = (BleDevice) args[0];
            if (bleDevice != null) {
                mDevice = bleDevice;
            }
        } else if (id == 1233) {
            BleDevice device = (BleDevice) args[0];
            if (device != null) {
                // addDevice changes only the adapter's data. notifyDataSetChanged is what redraws
                // the list.
                mAdapter.addDevice(device);
                mAdapter.notifyDataSetChanged();
            }
        } else if (id == 1232) {
            mAdapter.notifyDataSetChanged();
        } else if (id == 1236) {
            mAdapter.notifyDataSetChanged();
        } else if (id == 1237) {
            // ignored
        } else if (id == 1238) {
            mAdapter.notifyDataSetChanged();
        } else if (id == 1234) {
            mAdapter.notifyDataSetChanged();
        } else if (id == 1240) {
            Log.e(TAG, "didReceivedNotification: NOTIFY_BLE_DEVICE_READY");
            BleDevice device = (BleDevice) args[0];
            if (device != null) {
                mDevice = device;
            }
            // Removing first collapses repeated triggers into a single send, for example a tap and
            // a 1240 notification within 150 ms of each other.
            mDevicesList.removeCallbacks(mEnableCmdRunnable);
            mDevicesList.postDelayed(mEnableCmdRunnable, 150);
        }
    }

    // Sends the enable command and retries until the device answers
    private Runnable mEnableCmdRunnable = () ->
            BleUtils.getInstance()
                    .addWorkItem(new OneChannelWorkItem(mDevice, Cmd.IN.data, new BleUtils.Callback() {
                        @Override
                        public void onCallback(byte[] bytes) {
                            // The callback may arrive off the main thread, so its handling moves
                            // to the UI thread before it touches toasts, views or activities.
                            runOnUiThread(() -> {
                                // Non-null bytes count as a reply: the connecting toast is
                                // dismissed and the next screen opens. A null reply reposts the
                                // runnable with no delay, so the command is sent again right away.
                                if (bytes != null) {
                                    ToastUtil.cancelToast();
                                    goToControlActivity(mDevice);
                                } else {
                                    mDevicesList.post(mEnableCmdRunnable);
                                }
                            });
                        }
                    }));

    private void configureResultList() {
        mAdapter = new OneChannelDeviceAdapter(this);
        mDevicesList.setAdapter(mAdapter);
        mDevicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BleDevice device = mAdapter.getDevice(position);
                // A null device is skipped, and isClickable drops taps that come within 3000 ms of
                // the last accepted one.
                if (device != null && isClickable()) {
                    // Scanning is stopped before connecting or before sending the command.
                    if (BleUtils.getInstance().isScanning()) {
                        BleUtils.getInstance().stopScan();
                    }
                    // An unconnected device is only asked to connect here. The command is
                    // scheduled later, by another tap or by notification 1240.
                    if (!device.isConnected()) {
                        ToastUtil.showToast(getString(R.string.one_channel_connecting));
                        BleUtils.getInstance().connectDevice(device);
                        return;
                    }
                    mDevice = device;
                    mDevicesList.removeCallbacks(mEnableCmdRunnable);
                    mDevicesList.postDelayed(mEnableCmdRunnable, 150);
                }
            }
        });
    }

    private void goToControlActivity(BleDevice device) {
        // Does nothing for a null or disconnected device, so a reply from a device that has since
        // dropped opens no screen.
        if (device != null && device.isConnected()) {
            // The stored "smsPlayerMode" value picks the screen: "none" opens the control
            // activity, and any other value opens SMSWatchActivity. Both screens receive the
            // device address as "todevice".
            String smsPlayerMode = SPUtils.getAsString(this, "smsPlayerMode");
            if (smsPlayerMode.equals("none")) {
                Intent intent = new Intent(this, OneChannelControlActivity.class);
                intent.putExtra("todevice", device.getBleAddress());
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, SMSWatchActivity.class);
                if (smsPlayerMode.equals("live")) {
                    intent.putExtra("type", 1);
                } else {
                    intent.putExtra("type", 2);
                }
                intent.putExtra("type", type);
                intent.putExtra("todevice", device.getBleAddress());
                startActivity(intent);
            }
        }
    }

    public void closeWindow(View view) {
        finish();
    }

    /**
     * startScanDevices and scanDevices both delegate to reScan, so pressing either one toggles
     * scanning.
     */
    public void startScanDevices(View view) {
        reScan();
    }

    private void initBle() {
        checkBluetoothStatus();
    }

    private void checkBluetoothStatus() {
        // Without BLE support the launcher closes. Otherwise a disabled adapter triggers the
        // system enable prompt, which onActivityResult answers, and an enabled adapter starts a
        // scan.
        if (!BleUtils.getInstance().isSupportBle()) {
            ToastUtil.showToast(R.string.ble_not_supported);
            finish();
            return;
        }
        if (!BleUtils.getInstance().isBleEnable()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
        } else {
            reScan();
        }
    }

    private void stopScan() {
        if (BleUtils.getInstance().isScanning()) {
            BleUtils.getInstance().stopScan();
        }
    }


    /**
     * Works as a toggle. While a scan is running it only stops it; otherwise it refills the list
     * with already connected devices, so they appear before any scan result, and then starts
     * scanning.
     */
    private void reScan() {
        if (BleUtils.getInstance().isScanning()) {
            BleUtils.getInstance().stopScan();
        } else {
            mAdapter.clear();
            List<BleDevice> connetedDevices = BleUtils.getInstance().getConnetedDevices();
            mAdapter.addDevices(connetedDevices);
            mAdapter.notifyDataSetChanged();
            BleUtils.getInstance().startScan();
        }
    }

    public void scanDevices(View view) {
        reScan();
    }

    private boolean isClickable() {
        // Example: a tap accepted at 10000 ms stores that time. A tap at 12000 ms is 2000 ms
        // later, so it is rejected and the stored time stays the same. A tap at 13500 ms is 3500
        // ms later and is accepted.
        long now = System.currentTimeMillis();
        if (now - mLastClickTimestamp < 3000) {
            return false;
        }
        mLastClickTimestamp = now;
        return true;
    }

    public void showAgreement(View view) {
        // The isShown check stops repeated calls from restarting the 200 ms fade-in.
        if (!mAgreementLayout.isShown()) {
            AlphaAnimation animation = new AlphaAnimation(0f, 1);
            animation.setDuration(200);
            mAgreementLayout.startAnimation(animation);
            mAgreementLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideAgreement(View view) {
        // Same guard for the fade-out: hiding an agreement that is already hidden does nothing.
        if (mAgreementLayout.isShown()) {
            AlphaAnimation animation = new AlphaAnimation(1, 0f);
            animation.setDuration(200);
            mAgreementLayout.startAnimation(animation);
            mAgreementLayout.setVisibility(View.GONE);
        }
    }
}
