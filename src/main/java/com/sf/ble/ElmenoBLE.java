/*
 * Finds a BLE badge by matching its advertised manufacturer data against a name taken from QR code
 * content, then removes any old bond and bonds with it. getQRBMP has to run before a match is
 * possible, because it sets the target name and returns the QR bitmap. startscan makes sure
 * location and Bluetooth are on and starts LE scanning; each result goes to a thread pool and is
 * checked in dealLeScanResult, which calls connectBadge on a match. A receiver registered in the
 * constructor follows bond state and, on BOND_BONDED, records the address in BluetoothLeService,
 * broadcasts deviceBonded and notifies the scanner state listener. The flags canBond, unbond and
 * setmsg carry state between these callbacks.
 */
package com.sf.ble;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;

import com.elmeno.IScannerImpl;
import com.elmeno.badgeservice.BmpData;
import com.elmeno.ble.BluetoothLeService;
import com.elmeno.ble.GpsUtil;
import com.elmeno.ble.LogUtil;
import com.elmeno.ble.ThreadPool;
import com.sf.wear.scanner.IScanner;

import java.util.Set;

/**
 * The receiver is registered only in the constructor and is unregistered in stopscan, so after
 * stopscan this instance no longer reacts to bond events.
 */
public class ElmenoBLE {

    /**
     * Actions for broadcasts that other components can listen for through bleIntentFilter; of the
     * five, this class only sends deviceBonded, from the BOND_BONDED case.
     */
    public static String deviceBonded = "com.elmeno.ble.bonded";
    public static String deviceBonding = "com.elmeno.ble.bonding";
    public static String deviceBondnone = "com.elmeno.ble.bondnone";
    public static String deviceConnected = "com.elmeno.ble.connected";
    public static String deviceDisconnected = "com.elmeno.ble.disconnected";

    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Set by getQRBMP and reset to null once a scan result matches, so later results are ignored
     * until getQRBMP runs again.
     */
    private String mToFindingBluetoothName;
    private String mFoundDeviceAddress;
    private BleStatusChangeReceiver mReceiver = null;
    private IntentFilter filter = null;
    private Context mContext;
    private String TAG = "ElmenoBLE";
    /**
     * Set true when a match is found; the next BOND_NONE event then calls createBond once and
     * resets it, so unpairing a stale bond is followed by a fresh bond request.
     */
    boolean canBond = false;
    private String mDmCodeContent;
    private String mac;
    /**
     * Every scan result is handed to the thread pool's LE scan executor, so dealLeScanResult runs
     * on that executor's threads and not on the callback thread.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     final byte[] scanRecord) {
                    ThreadPool.getInstance().getLeScanExecutor()
                            .execute(new Runnable() {
                                @Override
                                public void run() {
                                    dealLeScanResult(scanRecord, device);
                                }
                            });
                }
            };

    /**
     * mReceiver is always null at this point, so the filter and receiver are always created; if
     * registration throws, the error is only printed and bond events then go unhandled.
     */
    public ElmenoBLE(Context context) {
        mContext = context;
        bluetoothManager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        //获取蓝牙适配器
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (mReceiver == null) {
            filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            mReceiver = new BleStatusChangeReceiver();
            try {
                context.registerReceiver(mReceiver, filter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void startscan() {

        LogUtil.i(TAG, "Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
        // Only on API 27 and API 22 is an existing bonded LE peripheral or uncategorized device
        // unpaired before scanning starts.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            LogUtil.i(TAG, "unboundBoundedBadge1");
            unboundBoundedBadge();
        }
        if (mContext != null) {
            // With location off, scanning waits for the dialog: it starts only after the user taps
            // ok and a background thread sees location on. Dismissing the dialog any other way
            // starts no scan.
            if (!GpsUtil.isOPen(mContext)) {
                new AlertDialog.Builder(mContext)
                        .setMessage("Please open GPS")
                        .setPositiveButton(
                                "ok",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                        Intent intent = new Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        mContext.startActivity(intent);
                                        // Waits off the main thread until location is turned on.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                while (!GpsUtil.isOPen(mContext)) {
                                                    try {
                                                        Thread.sleep(100);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                bluetoothAdapter.startLeScan(mLeScanCallback);
                                            }
                                        }).start();
                                    }
                                }).create().show();
            } else {
                // If enable() returns false, the polling loop is skipped and startLeScan is called
                // right away; otherwise the calling thread polls every 100 ms until the adapter
                // reports enabled.
                if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {

                    boolean result = bluetoothAdapter.enable();
                    LogUtil.i(TAG, "bluetoothAdapter.enable=" + result);
                    // Waits until the adapter reports enabled, unless enable() was refused.
                    while (result && !bluetoothAdapter.isEnabled()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    bluetoothAdapter.startLeScan(mLeScanCallback);
                } else {
                    bluetoothAdapter.startLeScan(mLeScanCallback);
                }
            }
        }
    }

    /**
     * A second call still stops the scan, but unregistering an already removed receiver throws,
     * and that exception is caught and printed.
     */
    public void stopscan() {
        bluetoothAdapter.stopLeScan(mLeScanCallback);
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getmToFindingBluetoothName() {
        return mToFindingBluetoothName;
    }

    /**
     * Example: content "x/b/ABCDEFGHIJKLMN" splits into three parts, the second is "b" and the
     * third has 14 characters, so the target name becomes "ABCDEFGHIJKLM", its first 13
     * characters. Any other shape leaves the previous target name unchanged.
     */
    public Bitmap getQRBMP(String mac) {
        this.mac = mac;
        BmpData bmpData;
        mDmCodeContent = BmpUtils.getQRCodeContent();
        String[] contents = mDmCodeContent.split("/");

        // getQRCodeContent always gives three or more "/"-separated parts.
        LogUtil.i(TAG, "setConnectingBluetoothName : contents: " + contents.length + " " + contents[2]);
        if (contents != null && contents.length == 3) {
            if (contents[1].equals("b")) {
                String id = contents[2];
                if (id != null) {
                    if (id.length() == 14) {
                        mToFindingBluetoothName = (contents[2]).substring(0, 13);
                        LogUtil.i(TAG, "setConnectingBluetoothName findingName: " + mToFindingBluetoothName);
                    }
                }
            }
        }
        // The bitmap is always built from the full QR content, whether or not a target name was
        // set.
        bmpData = BluetoothUtils.getQRBMP(mDmCodeContent);
        return BmpUtils.rgb2Bitmap(bmpData.bmp, bmpData.width, bmpData.height);
    }

    /**
     * Matches only LE devices whose manufacturer string, parsed from the raw scan record, equals
     * the target name. Any exception is caught and printed, so one bad record does not stop later
     * results.
     */
    private void dealLeScanResult(byte[] scanRecord,
                                  BluetoothDevice device) {
        try {
            if (device.getName() != null) {

                LogUtil.i(TAG, "onLeScan " + device.getName() + ";Address=" + device.getAddress() + " Finding: " + mToFindingBluetoothName + ";ble=" + BluetoothUtils.isLEDevice(bluetoothAdapter, device.getAddress()));
            }
            // When no target is set, results are dropped before the scan record is parsed.
            if (mToFindingBluetoothName != null && device != null
                    && BluetoothUtils.isLEDevice(bluetoothAdapter, device.getAddress())) {
                String manufacturer = BluetoothUtils
                        .parseScanRecord(scanRecord);
                if (!TextUtils.isEmpty(manufacturer)) {
                    if (manufacturer.equals(mToFindingBluetoothName)) {
                        LogUtil.i(TAG, "find le device to connect " + device.getName() + " manufacturer " + manufacturer);

                        // canBond is set before the scan stops and the bond starts, so a BOND_NONE
                        // caused by unpairing an old bond in connectBadge already sees it true.
                        canBond = true;
                        LogUtil.i(TAG, "stopLeScan ");
                        bluetoothAdapter.stopLeScan(mLeScanCallback);
                        mFoundDeviceAddress = device.getAddress();
                        // Clearing the target stops further results that are queued on the
                        // executor from matching again.
                        mToFindingBluetoothName = null;
                        connectBadge(device);

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * setmsg marks this bond as one started here, so the BOND_BONDED handler notifies the
     * listener. If the device was already bonded, it is unpaired and createBond is skipped; the
     * BOND_NONE handler then bonds it again through canBond.
     */
    private void connectBadge(BluetoothDevice device) {
        LogUtil.i(TAG, "to bond bg " + device);
        setmsg = true;
        if (device != null) {
            unbond = false;
            unboundBoundedBadge(device.getAddress());
            // 未配对连接
            if (!unbond)
                device.createBond();
        }
    }

    /**
     * True when the last unboundBoundedBadge call unpaired a device; connectBadge resets it before
     * each lookup.
     */
    boolean unbond = false;

    /**
     * Unpairs the first bonded device whose address equals mac exactly, then stops looking; with
     * no such device nothing changes and unbond stays false.
     */
    private void unboundBoundedBadge(String mac) {
        LogUtil.d("unboundBoundedBadge");
        if (bluetoothAdapter != null) {

            Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();

            for (BluetoothDevice device : devices) {

                // 找到地址一样的设备
                if (device.getAddress().equals(mac)) {
                    LogUtil.d("", "Unbound [ " + device.getName() + " "
                            + device.getAddress() + " ]");
                    BluetoothUtils.unpairDevice(device);
                    unbond = true;
                    break;
                }

            }

        }
    }

    /**
     * Set by connectBadge and cleared after BOND_BONDED, so the listener hears about one bond per
     * connectBadge call.
     */
    boolean setmsg = false;

    /**
     * Every exception thrown while handling a broadcast is swallowed by the outer catch, so a
     * failure in one event cannot affect later ones.
     */
    private class BleStatusChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            LogUtil.d("onReceive" + intent.getAction());
            try {
                BluetoothDevice device = null;
                // device stays null if the extra is missing or is not a BluetoothDevice.
                Parcelable parcelable = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (parcelable != null && parcelable instanceof BluetoothDevice) {
                    device = (BluetoothDevice) parcelable;
                }
                if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                    // The bond switch reads the bond state from the device in this intent, as it
                    // is when the broadcast is handled.
                    BluetoothDevice ble = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    switch (ble.getBondState()) {
                        case BluetoothDevice.BOND_BONDING:
                            LogUtil.e(TAG, "配对中");
                            break;
                        case BluetoothDevice.BOND_NONE:
                            LogUtil.e(TAG, "取消配对");
                            // Only the first BOND_NONE after a match triggers createBond, because
                            // canBond is cleared right after.
                            if (canBond) {
                                device.createBond();
                                canBond = false;
                            }
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            LogUtil.e(TAG, "配对成功");
                            // The bonded address is published as a static field on
                            // BluetoothLeService, and connectFromScan is set after the broadcast,
                            // for code outside this class to read.
                            BluetoothLeService.connectedmac = ble.getAddress();
                            bluetoothAdapter.stopLeScan(mLeScanCallback);
                            LogUtil.d("DEVICE_NAME=" + ble.getName());
                            LogUtil.d("DEVICE_Address=" + ble.getAddress());
                            Intent intent1 = new Intent(deviceBonded);
                            intent1.putExtra("devicename", ble.getName());
                            intent1.putExtra("mac", ble.getAddress());
                            if (context != null) {
                                context.sendBroadcast(intent1);
                            }
                            BluetoothLeService.connectFromScan = true;

                            IScanner.ScannerStateListener mScannerStateListener = IScannerImpl.getStateListener();
                            if (mScannerStateListener != null) {
                                // setmsg is cleared whenever a listener exists, even if it was
                                // already false, so a bond not started by connectBadge never
                                // notifies the listener.
                                if (setmsg)
                                    mScannerStateListener.onTargetDeviceFound(device, "elmeno");
                                setmsg = false;
                            }
                            break;
                    }

                }
                // ACL connect and disconnect events are logged only; they change no state.
                if (intent.getAction().equals(
                        BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    LogUtil.d(TAG, "canBond=" + canBond);
                    LogUtil.e(TAG, "ACTION_ACL_DISCONNECTED");
                }
                if (intent.getAction().equals(
                        BluetoothDevice.ACTION_ACL_CONNECTED)) {

                    LogUtil.e(TAG, "ACTION_ACL_CONNECTED");
                }

            } catch (Exception e) {

            }
        }

    }

    /**
     * Returns a new filter with all five custom actions on each call, for callers that register
     * their own receiver for this class's broadcasts.
     */
    public IntentFilter bleIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(deviceBonded);
        intentFilter.addAction(deviceBonding);
        intentFilter.addAction(deviceBondnone);
        intentFilter.addAction(deviceConnected);
        intentFilter.addAction(deviceDisconnected);
        return intentFilter;
    }

    /**
     * Unlike the address-based overload, this picks the device by type and class alone, so it can
     * unpair any matching bonded device. startscan ignores the unbond flag it sets.
     */
    private void unboundBoundedBadge() {
        LogUtil.d(TAG, "unboundBoundedBadge2");
        if (bluetoothAdapter != null) {

            Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();

            // only the first bonded LE peripheral/uncategorized device is unpaired
            for (BluetoothDevice device : devices) {
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE
                        && (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.PERIPHERAL
                        || device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED)) {

                    LogUtil.d(TAG, "Unbound [ " + device.getName() + " "
                            + device.getAddress() + " ]");
                    BluetoothUtils.unpairDevice(device);
                    unbond = true;
                    break;

                }

            }
        }
    }

}
