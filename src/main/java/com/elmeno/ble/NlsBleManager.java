/*
 * Holds the string keys and integer codes the SDK shares with apps: broadcast action names, Intent
 * extra keys, and values for connection, bond and update state. It has no behaviour; code on both
 * sides compares against these constants.
 */
package com.elmeno.ble;

import android.bluetooth.BluetoothDevice;

public class NlsBleManager {

    /**
     * Broadcast action: connection state changed.
     */
    public final static String ACTION_CONNECTION_STATE_CHANGED =
            "com.elmeno.ble.action.CONNECTION_STATE_CHANGED";

    /**
     * Broadcast action: bond state changed.
     */
    public final static String ACTION_BOND_STATE_CHANGED =
            "com.elmeno.ble.action.BOND_STATE_CHANGED";

    public final static String ACTION_UPDATE_STATE_CHANGED =
            "com.elmeno.ble.action.UPDATE_STATE_CHANGED";
    public final static String ACTION_UPDATE_PROGRESS_CHANGED =
            "com.elmeno.ble.action.UPDATE_PROGRESS_CHANGED";
    public final static String ACTION_BATTERY_LEVEL = "com.elmeno.ble.action.BATTERY_LEVEL";

    public final static String ACTION_SET_XML_END = "com.elmeno.ble.action.SET_XML_END";
    public final static String ACTION_GET_VERSION = "com.elmeno.ble.action.GET_VERSION";
    public final static String ACTION_SCAN_DATA = "com.elmeno.ble.action.SCAN_DATA";
    public final static String ACTION_BEEP_ON = "com.elmeno.ble.action.BEEP_ON";


    public final static String EXTRA_STATE = "com.elmeno.ble.extra.STATE";
    public final static String EXTRA_DEVICE_INFO = "com.elmeno.ble.extra.DEVICE_INFO";
    public final static String EXTRA_DATA = "com.elmeno.ble.extra.DATA";


    public static final int CONNECTION_STATE_CONNECTED = 1;
    /**
     * Connected is 1 and disconnected is 0, while -1 means no state was ever set. A test for
     * equality with CONNECTION_STATE_DISCONNECTED therefore does not match an info object that was
     * never given a state.
     */
    public static final int CONNECTION_STATE_DISCONNECTED = 0;
    /**
     * The state NlsBleDeviceInfo holds before any connection state is set.
     */
    public static final int CONNECTION_STATE_NO_INIT = -1;

    /**
     * These alias the BluetoothDevice constants, so the value NlsBleDeviceInfo copies from
     * getBondState compares directly with them.
     */
    public final static int BOND_STATE_NONE = BluetoothDevice.BOND_NONE;
    public final static int BOND_STATE_BONDING = BluetoothDevice.BOND_BONDING;
    public final static int BOND_STATE_BONDED = BluetoothDevice.BOND_BONDED;


    /**
     * The initial, in-progress and success codes are 0, 1 and 2, and the failure code is negative,
     * outside that range.
     */
    public final static int UPDATE_STATE_FAIL_ABORT = -2;
    public final static int UPDATE_STATE_INIT = 0;
    public final static int UPDATE_STATE_UPDATING = 1;
    public final static int UPDATE_STATE_SUCCEED = 2;
}
