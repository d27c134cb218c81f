/*
 * Stand-in for the SF host app's wearable SDK interface that loads this plug-in; the host is not
 * served by any registry. Only the members the plug-in uses.
 */
package com.sf.wear.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public interface IDevice {
    void init(Context context);

    void release();

    void connect(BluetoothDevice device, ConnectListener listener, String tag, boolean isMulti);

    boolean isConnected();

    BluetoothDevice getDevice();

    void sendAndReceive(byte[] data, DataReceiveCallBack callBack);

    interface ConnectListener {
        void onStart();

        void onConnect(BluetoothDevice device);

        void onDisconnect(BluetoothDevice device);

        void onError(int code, String message);
    }

    interface DataReceiveCallBack {
        void onDataReceive(int status, byte[] data);
    }
}
