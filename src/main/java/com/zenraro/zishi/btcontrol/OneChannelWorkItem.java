/*
 * Writes one command byte to a one-channel device through BleUtils: once (writeData), a given
 * number of times (writeRepeatData), or once with the answer handed to a callback
 * (writeDataWithCallback).
 */
package com.zenraro.zishi.btcontrol;

import android.util.Log;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.zenraro.zishi.utils.BleUtils;

public class OneChannelWorkItem extends WorkItem {
    private static final String TAG = "OneChannelWorkItem";

    private final BleDevice mDevice;
    private final int mData;
    /**
     * 0 for a single plain write.
     */
    private final int mRepeat;
    private final BleUtils.Callback mCallback;

    public OneChannelWorkItem(BleDevice device, int data) {
        this(device, data, 0, null);
    }

    /**
     * @param repeat how many times the byte is written, 100 ms apart
     */
    public OneChannelWorkItem(BleDevice device, int data, int repeat) {
        this(device, data, repeat, null);
    }

    /**
     * @param callback gets the characteristic value after the write, or null when it failed
     */
    public OneChannelWorkItem(BleDevice device, int data, BleUtils.Callback callback) {
        this(device, data, 0, callback);
    }

    private OneChannelWorkItem(BleDevice device, int data, int repeat, BleUtils.Callback callback) {
        mDevice = device;
        mData = data;
        mRepeat = repeat;
        mCallback = callback;
    }

    @Override
    public void doWork() {
        if (mDevice == null) {
            Log.w(TAG, "no device for command " + mData);
            return;
        }
        byte[] bytes = new byte[]{(byte) mData};
        if (mCallback != null) {
            BleUtils.getInstance().writeDataWithCallback(mDevice, bytes, mCallback);
        } else if (mRepeat > 0) {
            BleUtils.getInstance().writeRepeatData(mDevice, bytes, mRepeat);
        } else {
            BleUtils.getInstance().writeData(mDevice, bytes);
        }
    }
}
