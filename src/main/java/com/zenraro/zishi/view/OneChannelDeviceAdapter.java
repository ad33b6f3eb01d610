/*
 * List of found one-channel devices for OneChannelLauncher: one row per address (a device reported
 * again is not added twice), showing the device's name and address.
 */
package com.zenraro.zishi.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.zenraro.zishi.R;

import java.util.ArrayList;
import java.util.List;

public class OneChannelDeviceAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    /**
     * Rows in the order their address was first seen; a row's position here is also its item id.
     */
    private final List<BleDevice> mDevices = new ArrayList<>();

    public OneChannelDeviceAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void addDevice(BleDevice device) {
        if (device == null) {
            return;
        }
        for (BleDevice known : mDevices) {
            // TextUtils.equals counts two null addresses as equal, so at most one device without
            // an address is kept.
            if (TextUtils.equals(known.getBleAddress(), device.getBleAddress())) {
                return;
            }
        }
        // The first report of an address stays; a later report with the same address, even under a
        // new name, changes nothing.
        mDevices.add(device);
    }

    /**
     * A null list adds nothing.
     */
    public void addDevices(List<BleDevice> devices) {
        if (devices == null) {
            return;
        }
        for (BleDevice device : devices) {
            addDevice(device);
        }
    }

    public void clear() {
        // Neither this nor addDevice notifies the list; the caller calls notifyDataSetChanged
        // afterwards for the shown rows to change.
        mDevices.clear();
    }

    public BleDevice getDevice(int position) {
        // A position outside 0..size-1 answers null instead of throwing; getItem passes that on
        // unchanged.
        return position >= 0 && position < mDevices.size() ? mDevices.get(position) : null;
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return getDevice(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it moves with the row and is not kept for a device after
        // clear.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // attachToRoot is false because the list attaches the row itself; a recycled
            // convertView skips inflating and only gets new texts.
            view = mInflater.inflate(R.layout.one_channel_device_item, parent, false);
        }
        BleDevice device = mDevices.get(position);
        // A null or empty name shows the fixed placeholder label, so a row never has a blank name.
        String name = device.getBleName();
        ((TextView) view.findViewById(R.id.device_name)).setText(TextUtils.isEmpty(name) ? "未知设备" : name);
        ((TextView) view.findViewById(R.id.device_address)).setText(device.getBleAddress());
        return view;
    }
}
