/*
 * Relays Bluetooth LE service events to callers as pairs of an action name and a string value
 * passed to ScannerListener.onScannerAction. The init methods bind BluetoothLeService. Its
 * connection callback initializes the service, reads the stored MAC, connects to it and registers
 * mGattUpdateReceiver for the actions in makeGattUpdateIntentFilter. The receiver turns each
 * broadcast into one of this class's action constants, trimming version text, filtering some scan
 * results and saving received XML to a file. getDeviceState reports device reachability to a
 * second listener, either through a brief direct GATT connection when no service is bound or by
 * polling BluetoothLeService's static fields on a pool thread.
 */
package com.elmeno.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ElmenoScanner {
    private final static String TAG = "ElmenoScanner";

    /**
     * Set by init and used later by the service connection, the receiver and finalize, so init
     * must run before any of them.
     */
    private Context mContext;
    private String mDeviceAddress;
    /**
     * Tracks the most recent GATT connected or disconnected broadcast seen by the receiver.
     */
    private boolean mConnected = false;

    /**
     * These names are the first argument of onScannerAction; the second argument carries the
     * value, or null for the update start, completion and XML-end events.
     */
    public static final String ACTION_UPDATE_STARTING = "ACTION_UPDATE_STARTING";
    public static final String ACTION_UPDATE_COMPLETED = "ACTION_UPDATE_COMPLETED";
    public static final String ACTION_UPDATE_ABORTED = "ACTION_UPDATE_ABORTED";
    public static final String ACTION_UPDATE_PROGRESSCHANGED = "ACTION_UPDATE_PROGRESSCHANGED";
    public static final String ACTION_UPDATE_ERROR = "ACTION_UPDATE_ERROR";
    public static final String ACTION_UPDATE_RESULT = "ACTION_UPDATE_RESULT";
    public static final String SCAN_DATA = "SCAN_DATA";
    public static final String SERVICE_STATE = "SERVICE_STATE";
    public static final String VERSION = "VERSION";
    public static final String BatteryLevel = "BatteryLevel";
    public static final String DEVICE_CONNECT_STATE = "DEVICE_CONNECT_STATE";
    public static final String SET_XML_END = "SET_XML_END";
    public static final String Prompt_Charging = "Prompt_Charging";

    /**
     * Static, so the listener passed to the most recently constructed scanner receives all relayed
     * broadcasts; the state listener is replaced on every getDeviceState call and receives
     * DEVICE_CONNECT_STATE and Prompt_Charging.
     */
    private static ScannerListener mScannerListener;
    private static ScannerListener mDeviceStateListener;

    /**
     * Shared by all instances; getDeviceState picks its probe path by whether this is null.
     */
    private static BluetoothLeService mBluetoothLeService;

    /**
     * Binding completes asynchronously, so this stays null until onServiceConnected has run.
     */
    public BluetoothLeService getBluetoothLeService(){
        return mBluetoothLeService;
    }
/**
 * Set to false just before the callback disconnects its own probe connection, so that disconnect
 * is not reported as "0", and reset to true once the disconnect arrives.
 */
private static  boolean setCallback = true;
    private static BluetoothGatt mBluetoothGatt;
    /**
     * Used for the direct connection opened by getDeviceState when no service is bound.
     */
    private static final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            LogUtil.d(TAG, "onConnectionStateChange status="+status);
            // A success status reports "1" on connect and "0" on disconnect, unless setCallback
            // suppresses the disconnect report.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (newState == BluetoothGatt.STATE_CONNECTED) {

                    LogUtil.i(TAG, "Connected to GATT server.");
                    mDeviceStateListener.onScannerAction(DEVICE_CONNECT_STATE, "1");
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    if(setCallback) {
                        mDeviceStateListener.onScannerAction(DEVICE_CONNECT_STATE, "0");
                    }
                    setCallback  = true;
                }
            } else {
                // Any non-success status reports "0" whatever newState is.
                mDeviceStateListener.onScannerAction(DEVICE_CONNECT_STATE, "0");
                LogUtil.i(TAG,"onConnectionStateChange error "+status);
            }
            // Any connection is torn down at once. Trace: connect succeeds, "1" is sent,
            // setCallback becomes false, disconnect follows, and the later STATE_DISCONNECTED
            // sends nothing and resets setCallback to true.
            if (mBluetoothGatt != null && newState == BluetoothGatt.STATE_CONNECTED) {
                setCallback = false;
                mBluetoothGatt.disconnect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtil.d(TAG, "onServicesDiscovered");
            // Discovery results are only logged here.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.v(TAG, "Services discovered");

            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

    };
    /**
     * Only stores the listener; init must still be called to bind the service and start relaying.
     */
    public ElmenoScanner(ScannerListener scannerListener) {
        mScannerListener = scannerListener;

    }
    /**
     * Clears the shared service reference and undoes the binding and receiver registration made
     * through mContext.
     */
    @Override
    protected void finalize() throws Throwable {
        mBluetoothLeService = null;
        mContext.unbindService(mServiceConnection);
        mContext.unregisterReceiver(mGattUpdateReceiver);
    }


    /**
     * bindService is asynchronous, so the value returned is whatever an earlier binding left, or
     * null on a first call; exceptions from binding are printed and swallowed.
     */
    public BluetoothLeService init(final Context c) {
        LogUtil.d("ElmenoScanner init");
        mContext = c;
        try {
            c.bindService(new Intent(c, BluetoothLeService.class), mServiceConnection,
                    Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mBluetoothLeService;
    }

    /**
     * Stores the address first so onServiceConnected reads it back through getConnectedmac and
     * connects to it.
     */
    public BluetoothLeService init(final Context c, String address) {
        LogUtil.d("ElmenoScanner init");
        mContext = c;
        BluetoothLeService.setConnectedmac(address);
        try {
            c.bindService(new Intent(c, BluetoothLeService.class), mServiceConnection,
                    Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mBluetoothLeService;
    }
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            LogUtil.d(TAG,"onServiceConnected");
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // A failed initialization is only logged, and the code below still runs.
            if (!mBluetoothLeService.initialize(mContext)) {
                LogUtil.e(TAG, "Unable to initialize Bluetooth");
            }
            mDeviceAddress = BluetoothLeService.getConnectedmac(mContext);
            LogUtil.d(TAG, "mDeviceAddress=" + mDeviceAddress);
            LogUtil.d(TAG, "mBluetoothLeService=" + mBluetoothLeService);
            // Only a non-empty stored MAC leads to a connect and receiver registration; otherwise
            // no broadcasts are relayed.
            if (mDeviceAddress != null && !mDeviceAddress.equals("")) {
                mBluetoothLeService.connect(mDeviceAddress);
                // From API 33 the receiver is registered with the not-exported flag directly;
                // older versions go through ContextCompat with the same flag, so only broadcasts
                // from within the app arrive.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    mContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(),
                            Context.RECEIVER_NOT_EXPORTED);
                } else {
                    ContextCompat.registerReceiver(mContext, mGattUpdateReceiver, makeGattUpdateIntentFilter(),
                            ContextCompat.RECEIVER_NOT_EXPORTED);
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With the reference cleared, the next getDeviceState call takes the direct GATT path.
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Connects again to the MAC carried in the broadcast's "mac" extra, then reports
            // SERVICE_STATE "1".
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                mConnected = true;
                LogUtil.d(TAG, "ACTION_GATT_CONNECTED");
                String mac = intent.getStringExtra("mac");
                mBluetoothLeService.connect(mac);
                mScannerListener.onScannerAction(SERVICE_STATE, "1");
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                mConnected = false;
                LogUtil.d(TAG, "ACTION_GATT_DISCONNECTED");
                mScannerListener.onScannerAction(SERVICE_STATE, "0");
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                LogUtil.d("ACTION_GATT_SERVICES_DISCOVERED");
            } else if ("VERSION".equals(action)) {
                LogUtil.d(TAG,"版本号");
                // Strips the listed labels and semicolons; for example "Product Name:X;" becomes
                // "X;" after the label is removed and "X" after the semicolon is removed.
                String version = intent.getStringExtra(BluetoothLeService.EXTRA_DATA).replaceAll("0000@QRYPDN", "").replaceAll("Product Name:", "")
                        .replaceAll("QRYFWV", "").replaceAll("BT Firmware Version:", "")
                        .replaceAll("Firmware Version:", "").replaceAll("QRYBFW", "").replaceAll(";", "");

                mScannerListener.onScannerAction(VERSION, version);
            } else if (BluetoothLeService.SCAN_DATA.equals(action)) {
                //接受扫描数据
                String result = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
                LogUtil.d("result = "+result);
                // Results containing this marker are held back; all others are forwarded
                // unchanged.
                if (!result.contains("0000@WLSQCS")) {
                    mScannerListener.onScannerAction(SCAN_DATA, intent.getStringExtra(BluetoothLeService.EXTRA_DATA));
                }
            } else if (BluetoothLeService.BATTERY_LEVEL_DATA.equals(action)) {
                String data = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
                LogUtil.d("电量：" + data);
                mScannerListener.onScannerAction(BatteryLevel, data);
            } else if (BluetoothLeService.CPUOTA_PROGRESS.equals(action)) {
                String result = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
                mScannerListener.onScannerAction(ACTION_UPDATE_PROGRESSCHANGED, result);
            } else if (BluetoothLeService.CPUOTA_RESULT.equals(action)) {
                String result = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
                mScannerListener.onScannerAction(ACTION_UPDATE_RESULT, result);
            } else if (BluetoothLeService.SET_XML_END.equals(action)) {
                // The end of an XML transfer is forwarded with a null value.
                mScannerListener.onScannerAction(SET_XML_END,null);
            } else if (BluetoothLeService.GET_XML.equals(action)) {
                // Writes the received text to Download/config.xml under external storage, then
                // asks the media scanner to index it; I/O failures are printed and nothing is
                // forwarded to the listener.
                String data = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
                try {
                    LogUtil.d(Environment.getExternalStorageDirectory() + "/Download/config.xml");
                    File file = new File(Environment.getExternalStorageDirectory() + "/Download/config.xml");
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    // FileWriter opens without append, so each GET_XML replaces the previous file
                    // contents, and try-with-resources closes it before the scan broadcast.
                    try (FileWriter fw = new FileWriter(Environment.getExternalStorageDirectory() + "/Download/config.xml")) {
                        fw.write(data);
                    }
                    Uri imgUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/Download/config.xml"));
                    Intent intent1 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imgUri);
                    mContext.sendBroadcast(intent1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (BleUpdate.ACTION_UPDATE_STARTING.equals(action)) {
                mScannerListener.onScannerAction(ACTION_UPDATE_STARTING,null);
            } else if (BleUpdate.ACTION_UPDATE_COMPLETED.equals(action)) {
                mScannerListener.onScannerAction(ACTION_UPDATE_COMPLETED,null);
            } else if (BleUpdate.ACTION_UPDATE_ABORTED.equals(action)) {
                String msg = intent.getStringExtra("msg");
                mScannerListener.onScannerAction(ACTION_UPDATE_ABORTED,msg);
            } else if (BleUpdate.ACTION_UPDATE_PROGRESSCHANGED.equals(action)) {
                // A missing "percent" extra becomes 0 and is sent as a decimal string such as "0".
                int percent = intent.getIntExtra("percent", 0);
                mScannerListener.onScannerAction(ACTION_UPDATE_PROGRESSCHANGED,String.valueOf(percent));
            }

        }
    };

    /**
     * The literal "VERSION" here must match the literal tested in onReceive.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.SCAN_DATA);
        intentFilter.addAction("VERSION");
        intentFilter.addAction(BluetoothLeService.BATTERY_LEVEL_DATA);
        intentFilter.addAction(BluetoothLeService.SCAN_DATA_HEX);
        intentFilter.addAction(BluetoothLeService.CPUOTA_PROGRESS);
        intentFilter.addAction(BluetoothLeService.CPUOTA_RESULT);
        intentFilter.addAction(BluetoothLeService.GET_XML);
        intentFilter.addAction(BluetoothLeService.SET_XML_END);
        intentFilter.addAction(BleUpdate.ACTION_UPDATE_STARTING);
        intentFilter.addAction(BleUpdate.ACTION_UPDATE_COMPLETED);
        intentFilter.addAction(BleUpdate.ACTION_UPDATE_ABORTED);
        intentFilter.addAction(BleUpdate.ACTION_UPDATE_PROGRESSCHANGED);
        intentFilter.addAction(BleUpdate.ACTION_UPDATE_ERROR);

        return intentFilter;
    }


    /**
     * Runs on a pool thread and exchanges data with the service only through its static fields.
     */
    static class GetDeviceState implements Runnable {

        @Override
        public void run() {
            // Clearing the reply before asking keeps a reply left from an earlier query from
            // ending the wait; isGetDeviceState is raised here and lowered again on every exit
            // path below.
            BluetoothLeService.deviceStateData = "";
            BluetoothLeService.isGetDeviceState = true;
            mBluetoothLeService.getChargeState();
            // i grows after each 100 ms sleep and the loop breaks at i = 21, so the wait lasts at
            // most about 2.1 seconds; an interrupt is printed and the loop goes on.
            int i = 0;
            while (!BluetoothLeService.deviceStateData.contains("WLSQCS")) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                i++;
                if (i > 20) {
                    break;
                }
            }
            LogUtil.d("i=" + i);
            LogUtil.d("deviceStateData=" + BluetoothLeService.deviceStateData);
            // An empty reply after the timeout means the device is reported as "0"; any non-empty
            // reply, even one without the marker, counts as connected.
            if (BluetoothLeService.deviceStateData.equals("")) {
                //未获取到连接状态
                BluetoothLeService.isGetDeviceState = false;
                mDeviceStateListener.onScannerAction(DEVICE_CONNECT_STATE, "0");
            } else {
                // A reply containing "WLSQCS0" triggers a battery read before the "1" report;
                // other replies report "1" at once.
                if (BluetoothLeService.deviceStateData.contains("WLSQCS0")) {
                    BluetoothLeService.deviceStateBattery = "";
                    mBluetoothLeService.readBluetoothBattery();
                    i = 0;
                    // Same bounded wait of at most 21 sleeps, this time for the battery value.
                    while (BluetoothLeService.deviceStateBattery.equals("")) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        i++;
                        if (i > 20) {
                            break;
                        }
                    }
                    BluetoothLeService.isGetDeviceState = false;
                    LogUtil.d("i=" + i);
                    if (!BluetoothLeService.deviceStateBattery.equals("")) {
                        //已获取到电量
                        int level = Integer.parseInt(BluetoothLeService.deviceStateBattery);
                        LogUtil.d("level=" + level);
                        if (level < 10) {
                            mDeviceStateListener.onScannerAction(Prompt_Charging,"");
                        }
                    }
                    mDeviceStateListener.onScannerAction(DEVICE_CONNECT_STATE, "1");
                } else {
                    BluetoothLeService.isGetDeviceState = false;
                    mDeviceStateListener.onScannerAction(DEVICE_CONNECT_STATE, "1");
                }
            }

        }
    }


    /**
     * A null MAC does nothing, and the result is always true; the actual state arrives later
     * through the listener. Without a bound service, any earlier probe connection is closed and a
     * new one is opened with autoConnect false, handled by mGattCallback; otherwise GetDeviceState
     * runs on the shared pool.
     */
    public static boolean getDeviceState(ScannerListener listener, Context context, String mac) {
        mDeviceStateListener = listener;
        LogUtil.d("getDeviceState mac=" + mac);
        if (mac != null) {
            LogUtil.d("mBluetoothLeService=" + mBluetoothLeService);
            if(mBluetoothLeService == null){
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                }
                mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
            }else {
                ThreadPool.getInstance().getDefaultExecutor().execute(new GetDeviceState());
            }
        }

        return true;
    }
}
