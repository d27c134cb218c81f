/*
 * Pairs the phone with a badge whose MAC address is carried in a barcode bitmap and in its BLE
 * advertisement, and rebroadcasts system Bluetooth events under this class's own actions. getDMBMP
 * or getCode128BMP stores the target mac and returns the bitmap. startscan then runs an LE scan
 * and classic discovery, and each advertisement goes to a worker thread. There dealLeScanResult
 * pulls a 12-character id from the advertisement and compares it with that mac; on the first match
 * it stops scanning, removes any old bond and calls createBond. The static receiver follows bond
 * and ACL events on the broadcast thread, sharing mac, matched and canBond with the scan side.
 */
package com.elmeno.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elmeno.badgeservice.BmpData;
import com.elmeno.badgeservice.BmpUtils;

import java.util.Set;

public class ElmenoBLE {

    /**
     * sendBondStateBroadcast emits these actions and bleIntentFilter subscribes to them; they are
     * non-final statics, so reassigning one changes both sides.
     */
    public static String deviceConnected = "com.elmeno.ble.connected";//连接广播监听action
    public static String deviceDisconnected = "com.elmeno.ble.disconnected";//断开广播监听action
    public static String deviceBonding = "com.elmeno.ble.bonding";//配对广播监听action
    public static String deviceBonded = "com.elmeno.ble.bonded";//配对广播监听action
    public static String deviceBondnone = "com.elmeno.ble.bondnone";//配对广播监听action

    public static final String DEVICE_NAME = "devicename";//广播监听到设备时返回：设备名称
    public static final String MAC = "mac";//广播监听到设备时返回：设备mac

    //配对广播监听bundle说明：DEVICE_NAME：设备名称 ，MAC：设备mac地址

    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private Context mContext = null;
    private static BleStatusChangeReceiver mReceiver = null;

    private IntentFilter filter = null;

    private String TAG = "ElmenoBLE";
    private String mac ;
    private Handler mHandler;
    /**
     * Set by dealLeScanResult right before bonding a matched badge; onReceive clears it on the
     * next BOND_NONE for that badge and calls createBond once more, so a failed bond is retried a
     * single time.
     */
    private volatile boolean canBond = false;

    //传入上下文构造函数，该上下文用于注册广播，等
    public ElmenoBLE(Context c) {

        LogUtil.i("init ElmenoBLE");
        mContext = c;
        // The no-argument Handler binds to the constructing thread's Looper, so the constructor
        // must run on a thread that has one; it delays the deviceBonded broadcast.
        mHandler = new Handler();

        NlsReportHelper.getInstance().init(mContext);

        bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // On API 26 and above mHidConncetUtil stays null, and the HID connect step in the
        // BOND_BONDED case is skipped.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
        mHidConncetUtil = new HidConncetUtil(mContext);

        // mReceiver is static, so only the first instance registers a receiver until destroy
        // clears it. Being an inner class, that receiver uses the adapter, handler and canBond of
        // the instance that created it.
        if (mReceiver == null) {
            filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);


            mReceiver = new BleStatusChangeReceiver();
            try {
                // A registration failure is only printed; construction still completes.
                mContext.registerReceiver(mReceiver, filter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private HidConncetUtil mHidConncetUtil;

    private class BleStatusChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {

            final String action = intent.getAction();
            LogUtil.d( "BleStatusChangeReceiver onReceive = " +action);
            if (TextUtils.isEmpty(action))
                return;
            try {
                BluetoothDevice device = null;
                // device stays null when the extra is missing or of another type;
                // sendBondStateBroadcast then drops the ACL rebroadcast.
                Parcelable data = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(data instanceof BluetoothDevice)
                {
                    device = (BluetoothDevice) data;
                }
                if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) { //配对广播监听
                    final BluetoothDevice getBondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Only the badge being bonded, whose mac is saved before createBond, is followed.
                    if (!getBondDevice.getAddress().equals(BluetoothLeService.getConnectedmac(context))) {
                        return;
                    }
                    // The state is read from the device object when the broadcast is handled, not
                    // from the intent's bond-state extra.
                    int bondState = getBondDevice.getBondState();
                    LogUtil.d( "bondState = " +bondState);
                    switch (bondState) {
                        case BluetoothDevice.BOND_BONDED:
                            LogUtil.e( TAG, "配对成功");
                            // Stops the LE scan again once bonding succeeds, in case a later
                            // startscan restarted it.
                            bluetoothAdapter.stopLeScan(mLeScanCallback);
                            BluetoothLeService.setConnectedmac(getBondDevice.getAddress());
                            BluetoothLeService.connectFromScan = true;
                            if(mHidConncetUtil != null) {
                                // device and getBondDevice come from the same extra; the state is
                                // re-read here, and a BOND_NONE reading leads to pair followed by
                                // connect.
                                if (device.getBondState() == BluetoothDevice.BOND_BONDED)
                                    mHidConncetUtil.connect(device);

                                if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                                    mHidConncetUtil.pair(device);
                                    mHidConncetUtil.connect(device);
                                }
                            }

                            // deviceBonded reaches listeners 2000 ms after the event, whereas
                            // deviceBonding and deviceBondnone are sent at once.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    sendBondStateBroadcast(context, getBondDevice, deviceBonded);

                                }
                            }, 2000);

                            break;
                        case BluetoothDevice.BOND_BONDING:
                            LogUtil.e( TAG, "配对中");
                            sendBondStateBroadcast(context, getBondDevice, deviceBonding);
                            break;
                        case BluetoothDevice.BOND_NONE:
                            LogUtil.e( TAG, "取消配对");
                            sendBondStateBroadcast(context, getBondDevice, deviceBondnone);
                            // canBond is cleared before createBond, so a second BOND_NONE sends
                            // only the deviceBondnone broadcast and does not bond again.
                            if(canBond && device != null)
                            {
                                canBond = false;
                                boolean ret = device.createBond();
                                LogUtil.i( "retry bond ret = " + ret);
                            }

                            break;
                    }
                }
                // ACL events are not checked against the saved mac, so every device's connect and
                // disconnect is rebroadcast.
                if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    LogUtil.e( TAG,"ACTION_ACL_DISCONNECTED");
                    sendBondStateBroadcast(context, device, deviceDisconnected);
                }
                if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                    LogUtil.e( TAG,"ACTION_ACL_CONNECTED");
                    sendBondStateBroadcast(context, device, deviceConnected);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a pairing run: on API 27 and 22 it first removes one bonded LE badge-like device,
     * then resets matched so this run can match once.
     */
    public void startscan() {

        LogUtil.i(TAG, "Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1||Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            LogUtil.i(TAG, "unboundBoundedBadge1");
            unboundBoundedBadge();
        }

        if (mContext == null)
            return;

        matched = false;
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() == false) {
            //开启蓝牙
            boolean ret = bluetoothAdapter.enable();
            LogUtil.i(TAG, "bluetoothAdapter.enable="+ret);

            // Blocks the calling thread in 100 ms steps until the adapter reports enabled, unless
            // enable() was refused or the thread is interrupted.
            while (ret && !bluetoothAdapter.isEnabled()) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }

            bluetoothAdapter.startLeScan(mLeScanCallback);
            // Discovery runs too, but only LE advertisements reach dealLeScanResult.
            bluetoothAdapter.startDiscovery();
        }
        else {
            bluetoothAdapter.startLeScan(mLeScanCallback);
            bluetoothAdapter.startDiscovery();
        }

    }

    boolean unbond = false;
    // Unbonds the first bonded LE peripheral/uncategorized device found
    public void unboundBoundedBadge() {
        LogUtil.d(TAG, "unboundBoundedBadge2");

        if (bluetoothAdapter == null)
            return;
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice bondedDevice : bondedDevices) {
            // Only LE-only devices are considered; among those, the first peripheral or
            // uncategorized one is unbonded and the loop stops.
            if (bondedDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                int major = bondedDevice.getBluetoothClass().getMajorDeviceClass();
                if (major == BluetoothClass.Device.Major.PERIPHERAL || major == BluetoothClass.Device.Major.UNCATEGORIZED) {
                    LogUtil.d(TAG, "Unbound [ " + bondedDevice.getName() + " " + bondedDevice.getAddress() + " ]");
                    BluetoothUtils.unboundDevice(bondedDevice);
                    unbond = true;
                    return;
                }
            }
        }
    }

    public void stopscan() {

        // Stops both searches that startscan began.
        bluetoothAdapter.stopLeScan(mLeScanCallback);
        bluetoothAdapter.cancelDiscovery();
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // dealLeScanResult can sleep 1500 ms plus 500 ms per matching bond, so each result is
            // processed on ThreadPool's LE executor and the scan callback returns at once.
            ThreadPool.getInstance().getLeScanExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    dealLeScanResult(scanRecord, device);
                }
            });

        }
    };

    /**
     * When true, every decoded 12-character id is logged.
     */
    public static boolean DEBUG_SCAN = false;
    /**
     * Reset by startscan and set by the first match; volatile because scan results are handled on
     * executor threads.
     */
    private volatile boolean matched;
    /**
     * Reads the 12 bytes after the marker, converts each with StrUtil and compares the result with
     * mac without colons. Example: marker 0xFF 0x00 at index 10 gives ind 12; bytes 12 to 23 form
     * the id, matched against "AABBCCDDEEFF" for mac "AA:BB:CC:DD:EE:FF". Any exception, including
     * a short record, is printed and the result ignored.
     */
    private void dealLeScanResult(byte[] scanRecord, BluetoothDevice device) {
        try {
            int ind = 0;

            String ble = "";

            // The payload starts after the last 0xFF 0x00 marker
            for (int i = 0; i < scanRecord.length; i++) {
                if (StrUtil.byteToInt(scanRecord[i]) == 255) {
                    if (StrUtil.byteToInt(scanRecord[i + 1]) == 0) {
                        ind = i + 2;
                    }
                }

            }

            // ind is at least 2 when set, so 0 means no marker was found and the record is
            // skipped.
            if (ind > 0) {
                for (int i = ind; i < ind + 12; i++) {
                    int x = StrUtil.byteToInt(scanRecord[i]);
                    char y = StrUtil.byteAsciiToChar(x);
                    ble += y;
                }
                if(DEBUG_SCAN)
                LogUtil.d("ble="+ble);

                // mac is set only by getDMBMP or getCode128BMP, so one of them must run before a
                // scan result can match.
                // Advertisements still queued after the match are not bonded again.
                if (!matched && ble.equals(mac.replaceAll(":",""))) {
                    matched = true;

                    LogUtil.d("找到设备 ble = " + ble);
                    bluetoothAdapter.stopLeScan(mLeScanCallback);
                    bluetoothAdapter.cancelDiscovery();

                    canBond = true;//retry bond
                    // Any existing bond with this address is removed first, with a 500 ms pause
                    // each; createBond follows 1500 ms later so the badge bonds from scratch.
                    Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bondedDevice : bondedDevices) {
                        LogUtil.d( "bonded devices=" + bondedDevice.getAddress());
                        if (device.getAddress() != null && bondedDevice.getAddress().equals(device.getAddress())) {
                            LogUtil.d("解除配对");
                            BluetoothUtils.unpairDevice(bondedDevice);
                            Thread.sleep(500);
                        }
                    }

                    try {
                        Thread.sleep(1500);
                        if(device != null)
                        {
                            // The address is recorded before createBond, so the bond events it
                            // causes pass the address check in onReceive.
                            BluetoothLeService.setConnectedmac(device.getAddress(), mContext);
                            device.createBond();
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }catch (Exception ee)
        {
            ee.printStackTrace();
        }
    }

    /**
     * Builds the payload from the mac without colons, a "|" separator and four getStringRandom(1)
     * results, after a fixed header. For "AA:BB:CC:DD:EE:FF" the part after the header is
     * "AABBCCDDEEFF|" plus four characters. BluetoothUtils.getDMBMP encodes it, and the pixel data
     * becomes a Bitmap.
     */
    public Bitmap getDMBMP(String macstr) {
        mac = macstr;
        String tmp = macstr.replaceAll(":", "");

        tmp += "|" + BluetoothUtils.getStringRandom(1) + BluetoothUtils.getStringRandom(1) +  BluetoothUtils.getStringRandom(1) +  BluetoothUtils.getStringRandom(1);
        String str = "@SETUPE1;WLSSBI" + tmp;
        BmpData bmpData = BluetoothUtils.getDMBMP(str);
        return BmpUtils.rgb2Bitmap(bmpData.bmp, bmpData.width, bmpData.height);
    }

    /**
     * Builds the same payload and stores mac in the same way as getDMBMP; only the encoder
     * differs.
     */
    public Bitmap getCode128BMP(String macstr) {

        mac = macstr;
        String tmp = macstr.replaceAll(":", "");

        tmp += "|" + BluetoothUtils.getStringRandom(1) + BluetoothUtils.getStringRandom(1) +  BluetoothUtils.getStringRandom(1) +  BluetoothUtils.getStringRandom(1);
        String str = "@SETUPE1;WLSSBI" + tmp;
        BmpData bmpData = BluetoothUtils.getCODE128BMP(str);
        return BmpUtils.rgb2Bitmap(bmpData.bmp, bmpData.width, bmpData.height);
    }

    private void sendBondStateBroadcast(Context context, BluetoothDevice device, String action) {
        // Invalid input is logged and no broadcast is sent.
        if (context == null || device == null || TextUtils.isEmpty(action)) {
            LogUtil.e("sendBondStateBroadcast fail! param error");
            return;
        }
        LogUtil.i( "sendBondStateBroadcast deviceName = " + device.getName() + ",action = " + action);
        Intent intent = new Intent(action);
        intent.putExtra(DEVICE_NAME, device.getName());
        intent.putExtra(MAC, device.getAddress());
        context.sendBroadcast(intent);
    }

    public IntentFilter bleIntentFilter()
    {
       // Lets callers register their own receiver for all five actions that this class
       // rebroadcasts.
       IntentFilter filter  = new IntentFilter();
        filter.addAction(deviceBonded);
        filter.addAction(deviceBonding);
        filter.addAction(deviceBondnone);
        filter.addAction(deviceConnected);
        filter.addAction(deviceDisconnected);
        return  filter;
    }

    public  void destroy()
    {
        // Clearing the static lets the next constructed instance register a receiver again;
        // scanning is not stopped here.
        if(mContext != null && mReceiver != null){
            try {
                mContext.unregisterReceiver(mReceiver);
            }catch (Exception e)
            {
                LogUtil.e( e.getMessage());
            }
            mReceiver = null;
        }
    }
}
