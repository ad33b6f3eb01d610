/*
 * Wraps one shared Ble instance and a WorkQueue behind a lazily created singleton: getInstance
 * builds both once, then callers scan, connect, write and read through it. Scan results,
 * connection changes and errors are not returned but broadcast as numeric notifications through
 * EventNotifyHelper. Writes share the static bleWriteSuccess flag with their BleWriteCallback and
 * poll it for up to a second, so they block the calling thread for up to that long.
 * mBle.getLocker() serializes writes, scan reporting and the multi-device send.
 */
package com.zenraro.zishi.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleReadCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.zenraro.zishi.R;
import com.zenraro.zishi.ZishiApplication;
import com.zenraro.zishi.btcontrol.WorkItem;
import com.zenraro.zishi.btcontrol.WorkQueue;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BleUtils {
    /**
     * Tick rate for start(): the timer period is 1000 / FPS, which integer division makes 71 ms.
     */
    private static final int FPS = 14;
    private static String TAG = "BleUtils";
    private static Ble<BleDevice> mBle;
    private static BleUtils bleUtils;
    /**
     * Shared by every write call. writeData and writeDataWithCallback reset it to false before
     * they write, and their callbacks set it when the result arrives; writeRepeatData stores what
     * mBle.write returns. Volatile, because the callbacks run on another thread than the polling.
     */
    private static volatile boolean bleWriteSuccess = true;
    /**
     * Static and created anew in initBle. addWorkItem and setHeartBeatMillis act on whichever
     * queue the latest construction started.
     */
    private static  WorkQueue _workQueue;
    /**
     * Receives the characteristic value after a successful write, or null after a failed one; see
     * writeDataWithCallback.
     */
    public interface Callback {
        void onCallback(byte[] data);
    }

    private BleUtils() {
        initBle();
    }

    /**
     * The first call builds the instance, which runs initBle; later calls return the same object.
     * Every other method depends on this having run, since mBle and _workQueue are set only there.
     */
    public static BleUtils getInstance() {
        if (bleUtils == null) {
            bleUtils = new BleUtils();
        }
        return bleUtils;
    }
    /**
     * Logs the current call stack under the tag alading without throwing. The RuntimeException is
     * created only to capture the trace.
     */
    public static void printStackTrace() {
        Log.d("alading", Log.getStackTraceString(new RuntimeException()));
    }
    /**
     * Starts the work queue, then configures the Ble library once: auto-connect off, three connect
     * retries, a 10 s connect timeout, a 12 s scan period and up to seven connections. Write and
     * notify both use the fe51 characteristic, and reads use fe52. All options are set on the
     * builder before create, which takes the current application context.
     */
    private Ble<BleDevice> initBle() {
        _workQueue = new WorkQueue(ZishiApplication.getCurrentContext());
        _workQueue.start();
        if (mBle == null) {
            mBle = Ble.options()
                    .setLogBleEnable(false)
                    .setThrowBleException(true)
                    .setLogTAG("TOP1-")
                    .setAutoConnect(false)
                    .setIgnoreRepeat(false)
                    .setConnectFailedRetryCount(3)
                    .setConnectTimeout(10 * 1000)
                    .setScanPeriod(12 * 1000)
                    .setMaxConnectNum(7)
                    .setUuidService(UUID.fromString("0000fe50-0000-1000-8000-00805f9b34fb"))
                    .setUuidWriteCha(UUID.fromString("0000fe51-0000-1000-8000-00805f9b34fb"))
                    .setUuidReadCha(UUID.fromString("0000fe52-0000-1000-8000-00805f9b34fb"))
                    .setUuidNotifyCha(UUID.fromString("0000fe51-0000-1000-8000-00805f9b34fb"))
                    .create(ZishiApplication.getCurrentContext());
        }
        return mBle;
    }

    /**
     * This check and the status checks after it return false instead of failing when mBle was
     * never created.
     */
    public boolean isScanning() {
        if (mBle != null) {
            return mBle.isScanning();
        }
        return false;
    }

    public void stopScan() {
        if (mBle != null) {
            mBle.stopScan();
        }
    }

    public boolean isSupportBle() {
        if (mBle != null) {
            return mBle.isSupportBle(ZishiApplication.getCurrentContext());
        }
        return false;
    }

    public boolean isBleEnable() {
        if (mBle != null) {
            return mBle.isBleEnable();
        }
        return false;
    }

    /**
     * The outcome arrives later through connectCallback. With no Ble instance, 1236 is posted at
     * once, the same code a connect exception posts.
     */
    public void connectDevice(BleDevice bleDevice) {
        if (mBle != null) {
            mBle.connect(bleDevice, connectCallback);
        } else {
            EventNotifyHelper.getInstance().postNotification(1236);
        }
    }

    /**
     * 1238 is posted as soon as the disconnect is requested, without waiting for connectCallback
     * to see the state change.
     */
    public void disconnectDevice(BleDevice bleDevice) {
        if (mBle != null) {
            mBle.disconnect(bleDevice);
            EventNotifyHelper.getInstance().postNotification(1238, bleDevice);
        } else {
            EventNotifyHelper.getInstance().postNotification(1239);
        }
    }

    /**
     * Returns null, not an empty list, when mBle is missing, so callers must check for it.
     */
    public List<BleDevice> getConnetedDevices() {
        if (mBle != null) {
            return mBle.getConnectedDevices();
        }
        return null;
    }

    /**
     * Subscribes bleNotiftCallback for the device. It is called from onReady once the connection
     * is set up, and it assumes mBle exists.
     */
    public void enableNotify(BleDevice bleDevice) {
        mBle.enableNotify(bleDevice, true, bleNotiftCallback);
    }

    /**
     * The bleDevice argument is only checked for null: the data goes to every connected device.
     * Each device gets its own blocking writeData call in turn, and each call can wait up to a
     * second.
     */
    public void sendDataToAllDevice(BleDevice bleDevice, byte[] data) {
        if (data == null) {
            ToastUtil.showToast("发送数据为空");
            Log.e(TAG, "sendData: data == null");
            return;
        }
        if (bleDevice == null) {
            ToastUtil.showToast("请选择设备");
            Log.e(TAG, "sendData: device == null");
            return;
        }
        if (mBle != null) {
            // Holding the locker across the loop keeps other users of it out until every write is
            // issued. writeData takes the same lock again, which Java monitors allow because they
            // are reentrant.
            synchronized (mBle.getLocker()) {
                List<BleDevice> connectedDevices = mBle.getConnectedDevices();

                if (connectedDevices != null) {
                    for (BleDevice device : connectedDevices) {
                        writeData(device, data);
                    }
                }
            }
        }
    }


    public void writeData(BleDevice bleDevice, byte[] data) {
        Log.d(TAG, "writeData : " + Arrays.toString(data) + ", hex = " +  bytesToHex(data));
        synchronized (mBle.getLocker()) {
            // The flag starts false for this write. The callbacks then set it to true or false
            // when the library reports the outcome.
            bleWriteSuccess = false;
            mBle.write(bleDevice, data, new BleWriteCallback<BleDevice>() {
                @Override
                public void onWriteSuccess(BleDevice device, BluetoothGattCharacteristic characteristic) {
                    bleWriteSuccess = true;
                    Log.d(TAG, "onWriteSuccess");
                }

                @Override
                public void onWriteFailed(BleDevice device, int failedCode) {
                    bleWriteSuccess = false;
                    Log.d(TAG, "onWriteFailed : " + failedCode);
                }
            });
        }
        // wait up to one second for the write to succeed
        long startTime = System.currentTimeMillis();
        // Polls every 10 ms. If the flag is still false after 1000 ms, the method returns without
        // the success log, so a caller cannot tell success from a timeout.
        while (!bleWriteSuccess) {
            if (startTime + 1000 <= System.currentTimeMillis()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "writeData success ? " + bleWriteSuccess);
    }

    /**
     * Sends the same packet repeatNum times, 100 ms apart, with no pause after the last write and
     * a final 10 ms sleep. For repeatNum 3, the writes start at about 0, 100 and 200 ms and the
     * method returns near 210 ms. A zero or negative repeatNum sends nothing and only sleeps. Its
     * callbacks only log and never touch bleWriteSuccess.
     */
    public void writeRepeatData(BleDevice bleDevice, byte[] data, int repeatNum) {
        Log.d(TAG, "writeRepeatData : " + Arrays.toString(data) + ", hex = " + bytesToHex(data) + ", repeatNum = " + repeatNum);
        for (int i = 0; i < repeatNum; i++) {
            synchronized (mBle.getLocker()) {
                bleWriteSuccess = mBle.write(bleDevice, data, new BleWriteCallback<BleDevice>() {
                    @Override
                    public void onWriteSuccess(BleDevice device, BluetoothGattCharacteristic characteristic) {
                        Log.d(TAG, "onWriteSuccess");
                    }

                    @Override
                    public void onWriteFailed(BleDevice device, int failedCode) {
                        Log.d(TAG, "onWriteFailed" + failedCode);
                    }
                });
            }
            if (i != repeatNum - 1) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Performs the same blocking write as writeData, but also hands the result to callback: the
     * characteristic value on success, null on failure. The callback runs from the
     * BleWriteCallback, so it can fire after this method has already timed out and returned.
     */
    public void writeDataWithCallback(BleDevice bleDevice, byte[] data, Callback callback) {
        Log.d(TAG, "writeData : " + Arrays.toString(data) + ", hex = " + bytesToHex(data));
        synchronized (mBle.getLocker()) {
            bleWriteSuccess = false;
            mBle.write(bleDevice, data, new BleWriteCallback<BleDevice>() {
                @Override
                public void onWriteSuccess(BleDevice device, BluetoothGattCharacteristic characteristic) {
                    bleWriteSuccess = true;
                    Log.d(TAG, "onWriteSuccess : " + Arrays.toString(data) + ", hex = " + bytesToHex(data));
                    if (callback != null) {
                        callback.onCallback(characteristic.getValue());
                    }
                }

                @Override
                public void onWriteFailed(BleDevice device, int failedCode) {
                    bleWriteSuccess = false;
                    Log.d(TAG, "onWriteFailed ：" + failedCode);
                    if (callback != null) {
                        callback.onCallback(null);
                    }
                }
            });
        }
        long startTime = System.currentTimeMillis();
        while (!bleWriteSuccess) {
            if (startTime + 1000 <= System.currentTimeMillis()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "writeData success ? " + bleWriteSuccess);
    }

    /**
     * Produces two lowercase hex digits per byte, high nibble first. Masking with 0xFF turns
     * negative bytes into 0–255, so byte -1 becomes 255 and yields "ff", and 10 yields "0a". An
     * empty array gives an empty string.
     */
    public  String bytesToHex(byte[]bytes){
        final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Starts an asynchronous read. The value is only logged on success, and a false return from
     * read is logged as a failure.
     */
    public void readData(BleDevice bleDevice) {
        boolean isSuccess = mBle.read(bleDevice, new BleReadCallback<BleDevice>() {
            @Override
            public void onReadSuccess(BleDevice device, BluetoothGattCharacteristic characteristic) {
                super.onReadSuccess(device, characteristic);
                String value = Arrays.toString(characteristic.getValue());
                Log.d(TAG, "onReadSuccess: " + value);
            }
        });

        if (!isSuccess) {
            Log.d(TAG, "redData Fail: " + isSuccess);
        }
    }

    /**
     * Splits a text reply into CRLF-separated lines and classifies each one: a line containing OK
     * in any case is posted as 20, then ERROR as 25, an exact-case Not Started shows a toast, and
     * anything else is posted as 21. The checks run in that order, so "ok\r\nERROR 3" posts 20 and
     * then 25, and a line holding both words counts as OK.
     */
    private void notifyData(String value) {
        String[] splits = value.split("\r\n");
        for (String val : splits) {
            if (val != null && val.toUpperCase().contains("OK")) {
                EventNotifyHelper.getInstance().postUiNotification(20, val);
                Log.d(TAG, "notifyData READ_RESULT_OK: " + val);
            } else if (val != null && val.toUpperCase().contains("ERROR")) {
                EventNotifyHelper.getInstance().postUiNotification(25, val);
            } else if (val != null && val.contains("Not Started")) {
                ToastUtil.showToast(ZishiApplication.getCurrentContext().getString(R.string.device_again_later));
                Log.d(TAG, "notifyData Fail: " + val);
            } else {
                EventNotifyHelper.getInstance().postUiNotification(21, val);
                Log.d(TAG, "notifyData READ_DATA: " + val);
            }
        }
    }

    /**
     * Forwards only notifications whose payload is exactly two bytes, as UI notification 21 with
     * the array wrapped in an Object[]. Other lengths and null values are dropped.
     */
    private BleNotifyCallback<BleDevice> bleNotiftCallback = new BleNotifyCallback<BleDevice>() {
        @Override
        public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
            byte[] readDatas = characteristic.getValue();
            if(readDatas != null && readDatas.length == 2) {
                EventNotifyHelper.getInstance().postUiNotification(21, new Object[]{readDatas});
            }
        }
    };

    public void startScan() {
        if (mBle != null) {
            mBle.startScan(scanCallback);
        }
    }

    /**
     * Translates connection state into notifications: 1235 for connected, 1234 for connecting, and
     * 1238 for any other state.
     */
    private BleConnectCallback<BleDevice> connectCallback = new BleConnectCallback<BleDevice>() {
        @Override
        public void onConnectionChanged(BleDevice device) {
            if (device.isConnected()) {
                EventNotifyHelper.getInstance().postNotification(1235, device);
                Log.e(TAG, "onConnectionChanged: " + device.isConnected());
            } else if (device.isConnecting()) {
                EventNotifyHelper.getInstance().postNotification(1234, device);
                Log.e(TAG, "onConnectionChanged: " + device.isConnecting());
            } else {
                Log.e(TAG, "onConnectionChanged: " + device.isConnected());
                EventNotifyHelper.getInstance().postNotification(1238, device);
            }
        }

        // Posts 1236 with no device attached, so listeners cannot tell which device failed.
        @Override
        public void onConnectException(BleDevice device, int errorCode) {
            super.onConnectException(device, errorCode);
            EventNotifyHelper.getInstance().postNotification(1236);
            Log.e(TAG, "onConnectException: " + errorCode);
        }

        // When services are ready, notifications are requested first and 1240 is posted
        // afterwards. A device that is no longer connected at this point is ignored.
        @Override
        public void onReady(BleDevice device) {
            if (device.isConnected()) {
                enableNotify(device);
                Log.e(TAG, "onReady: " + device.isConnected());
                EventNotifyHelper.getInstance().postNotification(1240, device);
            }
        }
    };

    /**
     * Reports only devices whose advertised name contains ADT or EMS, posting 1233 with the device
     * and its RSSI; null and empty names are skipped. onStop posts 1232 when the library ends the
     * scan.
     */
    BleScanCallback<BleDevice> scanCallback = new BleScanCallback<BleDevice>() {

        @Override
        public void onLeScan(final BleDevice device, int rssi, byte[] scanRecord) {
            if (mBle != null) {
                final String name = device.getBleName();
                Log.d(TAG, name + ": " + rssi);

                if (name != null && name.length() > 0) {
                    if (name.contains("ADT") || name.contains("EMS")) {
                        synchronized (mBle.getLocker()) {
                            EventNotifyHelper.getInstance().postNotification(1233, device, rssi);
                        }
                    }
                }
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            Log.e(TAG, "onStop: ");
            EventNotifyHelper.getInstance().postNotification(1232);
        }
    };

    private Timer timer = null;
    /**
     * Created on the thread that constructs BleUtils, so the runnables posted to it run on that
     * thread's Looper.
     */
    private Handler handler = new Handler();

    /**
     * Calling stop first ensures only one Timer is active. The task runs at once and then every 71
     * ms, handing each tick to handler.
     */
    public void start() {
        stop();

        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {

                    }
                });
            }
        }, 0, 1000 / FPS);
    }

    /**
     * Cancels the timer and clears the field, so calling it twice, or before start, does nothing.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Synchronizes on the singleton, so concurrent callers enqueue one at a time.
     */
    public void addWorkItem(WorkItem workItem) {
        synchronized (this){
            _workQueue.add(workItem);
        }
    }

    public void setHeartBeatMillis(long millis) {
        _workQueue.setHeartBeatMillis(millis);
    }

    /**
     * Requests a disconnect for every device in the connected list and posts 1238 for each one
     * straight away.
     */
    public void disconnectAllDevices(){
        List<BleDevice> bleDevices= mBle.getConnectedDevices();
        for (BleDevice device : bleDevices) {
            if (mBle != null) {
                mBle.disconnect(device);
                EventNotifyHelper.getInstance().postNotification(1238, device);
            } else {
                EventNotifyHelper.getInstance().postNotification(1239);
            }
        }
    }
}
