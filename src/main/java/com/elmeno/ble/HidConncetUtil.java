/*
 * Holds the HID host profile proxy, which the adapter delivers asynchronously, and uses it to
 * connect a badge; pairing goes straight through the device. connect works only after
 * onServiceConnected has stored the proxy, so calling it right after construction returns false.
 */
package com.elmeno.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.lang.reflect.Method;

/**
 * Pairs and connects the badge as a HID device through the HID host profile proxy (the hidden
 * input device profile on the API levels that use it).
 */
public class HidConncetUtil {
    private static final String TAG = "HidConncetUtil";
    // BluetoothProfile.HID_HOST (INPUT_DEVICE before API 28)
    private static final int HID_HOST = 4;

    private BluetoothProfile mProxy;

    public HidConncetUtil(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter no proxy ever arrives, and connect always returns false.
        if (adapter == null) {
            return;
        }
        adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                LogUtil.d(TAG, "HID proxy connected");
                mProxy = proxy;
            }

            @Override
            public void onServiceDisconnected(int profile) {
                mProxy = null;
            }
        }, HID_HOST);
    }

    public boolean pair(BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        // True only means bonding has started; the outcome arrives later through bond state
        // broadcasts.
        return device.createBond();
    }

    public boolean connect(BluetoothDevice device) {
        if (mProxy == null || device == null) {
            LogUtil.e(TAG, "HID proxy not ready");
            return false;
        }
        try {
            // connect is not part of the public BluetoothProfile interface, so it is looked up by
            // reflection on the proxy's class; a missing method or a thrown exception gives false.
            Method connect = mProxy.getClass().getMethod("connect", BluetoothDevice.class);
            connect.setAccessible(true);
            return (Boolean) connect.invoke(mProxy, device);
        } catch (Exception e) {
            LogUtil.e(TAG, "HID connect failed: " + e);
            return false;
        }
    }
}
