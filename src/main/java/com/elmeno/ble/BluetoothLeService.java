/*
 * Runs as a bound Android Service that holds one GATT connection to a Bluetooth LE device, passes
 * system Bluetooth and GATT events to the rest of the app as broadcasts, and sends hex-framed text
 * commands to the device. A client binds, gets this instance through LocalBinder, then calls
 * initialize and connect. onConnectionStateChange starts service discovery, onServicesDiscovered
 * enables notifications, and onCharacteristicChanged turns incoming packets into scan results,
 * configuration XML, version replies or acknowledgements. The static connectedmac, kept in the
 * "elmeno" preferences, decides which device's events are reported. StrUtil.MANUFACTURER picks
 * between the "sf" and "elmeno" broadcast sets, and worker threads such as SetXMLThread poll
 * mRevData and canSetXML, which the GATT callback sets.
 */
package com.elmeno.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import com.elmeno.IDeviceImpl;
import com.elmeno.IScannerImpl;
import com.sf.wear.scanner.IScanner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a
 * given Bluetooth LE device.
 */
public class BluetoothLeService extends Service {
    /**
     * Stored by initialize and read by the static preference helpers and by
     * handleChargeStateChange. Until initialize runs, the context-free setConnectedmac and
     * getConnectedmac only touch the in-memory cache.
     */
    public static Context mContext;

    /**
     * When true, onCharacteristicRead still updates deviceStateBattery but skips
     * BleUpdate.setBattery and the battery-level broadcasts.
     */
    public static boolean isGetDeviceState = false;

    /**
     * Chooses the IS_RECONNECT extra on connect broadcasts: true here sends IS_RECONNECT=false.
     * The receiver's connect branches reset it to false after broadcasting, so later connects
     * report as reconnects until it is set again.
     */
    public static boolean connectFromScan = false;

    /**
     * 当调用去配对或者主动disconnect的时候，
     * 需要给这个变量赋值true，这样断开以后在上报BLUETOOTH_CONNECT_STATE_CHANGE的时候
     * 才能区分是pair还是主动断开
     */
    private static boolean activeDisconnect = false;

    /**
     * set current activeDisconnect
     */
    public void setActiveDisconnect(boolean activeDisconnect) {
        // The receiver's "sf" disconnect branch reads this value into its broadcast and then
        // resets it to false, so one setting applies to one disconnect.
        BluetoothLeService.activeDisconnect = activeDisconnect;
    }

    /**
     * Holds whichever service was looked up last. readBluetoothBattery stores the battery service
     * here, while the write and scan paths store the SERVICE_UUID service, so each user fetches it
     * again before use.
     */
    private BluetoothGattService mUartGattService;
    /**
     * Set by connect and cleared by disconnect and close. While it is true, connect returns true
     * without opening a new GATT connection.
     */
    public static boolean isConnect = false;
    /**
     * Only the "sf" variant sets this, from the bind intent's "tag" extra. It is copied into the
     * "sf" connect-state broadcasts.
     */
    private String tag = "";
    private final static String TAG = BluetoothLeService.class
            .getSimpleName();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set by specialHandle to the 12 hex characters at offsets 14 to 25 of a 30-character packet.
     */
    private String mCurrentUnboundAddress;
    /**
     * Address passed to the last connect call. The receiver compares a disconnected device against
     * it before calling disconnect().
     */
    private String mBluetoothDeviceAddress;
    /**
     * In-memory copy of the stored "mac" preference. An empty string means no device is recorded;
     * the elmeno connect and disconnect filters then accept any device.
     */
    public static String connectedmac = "";
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences.Editor editor;
    /**
     * Last error code: 0 after connect, 4101 when discovery cannot start, or a GATT status OR-ed
     * with 0x8000 for connection errors and with 0x4000 for discovery errors.
     */
    private int mError;

    /**
     * Stores the address under "mac" in the "elmeno" preferences through the stored context.
     * commit() writes synchronously, so a following getConnectedmac(Context) reads the new value.
     * The cache is updated even when no context is stored, and the value then lasts only for this
     * process.
     */
    public static void setConnectedmac(String mac) {
        LogUtil.d("mContext=" + mContext);
        if (mContext != null) {

            sharedPreferences = mContext.getSharedPreferences(
                    "elmeno",
                    Context.MODE_PRIVATE);
            editor = sharedPreferences.edit();// 获取编辑器
            editor.putString("mac", mac);
            editor.commit();// 提交修改
        }
        connectedmac = mac;
    }


    /**
     * Same as setConnectedmac(String), but it uses the given context, so it works before
     * initialize has stored one.
     */
    public static void setConnectedmac(String mac, Context context) {

        if (context != null) {

            sharedPreferences = context.getSharedPreferences(
                    "elmeno",
                    Context.MODE_PRIVATE);
            editor = sharedPreferences.edit();// 获取编辑器
            editor.putString("mac", mac);
            editor.commit();// 提交修改
        }
        connectedmac = mac;
    }

    public static String getConnectedmac() {
        LogUtil.d("mContext=" + mContext);
        // An empty cached address is filled from the "elmeno" preferences. A non-empty cached
        // address is returned without reading the stored value again.
        if (mContext != null && connectedmac.equals("")) {
            sharedPreferences = mContext.getSharedPreferences(
                    "elmeno",
                    Context.MODE_PRIVATE);
            connectedmac = sharedPreferences.getString("mac", "");
        }

        return connectedmac;

    }

    /**
     * Unlike the no-argument version, this rereads the preference whenever a context is given and
     * overwrites the cache with it. With a null context the cache is returned unchanged.
     */
    public static String getConnectedmac(Context context) {
        LogUtil.d("getConnectedmac context=" + context);

        if (context != null) {
            sharedPreferences = context.getSharedPreferences(
                    "elmeno",
                    Context.MODE_PRIVATE);
            connectedmac = sharedPreferences.getString("mac", "");
        }

        return connectedmac;
    }


    /**
     * Values for mConnectionState. connect sets CONNECTING and the GATT callback sets
     * DISCONNECTED.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private static final int CMD_JNI_Upgrade = 65282;
    /**
     * Hex prefix that write() puts in front of each chunk before sending it through writeCommand.
     */
    private static final String UPDATE_HEAD = "5DCB00005DCB";

    public static final UUID UUID_HEART_RATE_MEASUREMENT = UUID
            .fromString(SampleGattAttributes.HEART_RATE_MEASUREMENT);

    /**
     * Action names for the broadcasts this service sends. Receivers register for these exact
     * strings, so renaming one cuts off its listeners.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public UUID action;
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    /**
     * Extra key for the payload of broadcastUpdate. The characteristic overload uses
     * EXTRA_CODE_RESULT instead for the "sf.action.SCAN_CODE_RESULT" action.
     */
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    public static final String BATTERY_LEVEL_DATA = "com.elmeno.battery_level_data";
    public static final String SCAN_DATA = "com.elmeno.scan_data";
    public static final String SCAN_DATA_HEX = "com.elmeno.scan_data_hex";

    public static final String GET_XML = "com.elmeno.get_xml";
    public static final String SET_XML_END = "com.elmeno.set_xml_end";
    public static final String CPUOTA_PROGRESS = "com.elmeno.cpuota_progress";
    public static final String CPUOTA_RESULT = "com.elmeno.cpuota_result";

    /**
     * Last battery value read from the recorded device, as a decimal string. It is set on every
     * successful read from that device, whatever the characteristic.
     */
    public static String deviceStateBattery = "";

    /**
     * Raw bytes of the latest notification from any characteristic, decoded with the platform
     * default charset.
     */
    public static String deviceStateData = "";


    /**
     * Logged by write() beside writefilesize as the expected total.
     */
    private long filesize;

    /**
     * Largest chunk write() sends in one packet; also the size of mWriteBuffer.
     */
    public static final int DEFAULT_WRITE_BUFFER_SIZE = 235;

    /**
     * Guards mWriteBuffer so that two concurrent write() calls cannot overwrite each other's
     * chunk.
     */
    protected final Object mWriteBufferLock = new Object();
    protected byte[] mWriteBuffer = new byte[DEFAULT_WRITE_BUFFER_SIZE];

    public static final int ERROR_MASK = 0x1000;

    /**
     * File logging in ShowMsg needs this flag and the elmeno manufacturer check together.
     */
    public static boolean savelog = true;

    /**
     * The single live connection. connect sets it, onServicesDiscovered replaces it with the gatt
     * it receives, and only close() sets it to null.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * Notified by the GATT callback after connection and discovery events, so a thread waiting on
     * it can then check mConnectionState and mError.
     */
    private final Object mLock = new Object();
    private int waitCount = 0;

    private int mConnectionState = STATE_DISCONNECTED;

    private boolean mDestroy;

    /**
     * Hex string of the newest packet on the notify characteristic. Callers clear it to null, then
     * GetRevData polls until the GATT callback sets it; volatile makes the callback's write
     * visible to the polling thread.
     */
    private volatile String mRevData;

    /**
     * Bytes of the newest "sf" scan packet. It is set only when sendResponsePacket accepts a
     * packet, and GetRevDataByte polls it.
     */
    private byte[] mRevDataByte;

    private SimpleDateFormat mSimpleDateFormat;

    /**
     * Running total of the chunk lengths write() has attempted, used only in its log line.
     */
    private long writefilesize;


    /**
     * Appends a timestamped line to Download/log.txt on external storage, opening the file in
     * append mode for each message. A write failure is printed and otherwise ignored, so logging
     * does not interrupt the caller.
     */
    private void ShowMsg(Object obj) {
        // Writes to the file only when savelog is set and the build is the elmeno variant. The
        // message is always logged.
        if (savelog && StrUtil.MANUFACTURER.equals("elmeno")) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                FileWriter fileWriter = new FileWriter(
                        Environment.getExternalStorageDirectory() + "/Download/log.txt",
                        true);

                fileWriter.write(simpleDateFormat.format(new Date())
                        + "  " + obj.toString() + "\n");
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LogUtil.d(TAG, obj.toString());
    }

    /**
     * Returns 0 when the path is missing or is a directory, so a size of 0 can also mean that no
     * file was found.
     */
    private Long getFileSize(String filePath) {
        Long fileSize = 0L;
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            fileSize = file.length();
        } else {
            System.out.print(
                    "\nfile doesn't exist or is not a file\n");
        }
        return fileSize;
    }

    /**
     * Joined copy of the packets of a multi-packet "sf" scan result. sendScanResult rebuilds it
     * and passes it to postData for logging.
     */
    String rawHexString = "";

    // Tracks system Bluetooth connection, ACL and bond state changes.
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // The device extra is cast only after an instanceof check, and each branch uses it only
        // when it is non-null. Any exception is logged here instead of reaching the system.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                Parcelable extraDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BluetoothDevice device = null;
                if (extraDevice instanceof BluetoothDevice) {
                    device = (BluetoothDevice) extraDevice;
                }
                if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    LogUtil.d(TAG, "ACTION_CONNECTION_STATE_CHANGED");
                    // Defaults to 0 when the extra is absent, which equals
                    // BluetoothProfile.STATE_DISCONNECTED, so an intent without the extra is
                    // handled as a disconnect.
                    int connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
                    if (device != null) {
                        // Updated here as well as in connect, so the DeviceType in the
                        // configuration XML follows the last device seen. Unlike in connect,
                        // spaces are kept and the name may be null.
                        devicename = device.getName();
                        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                            LogUtil.d(TAG, "STATE_CONNECTED");
                            // The "sf" variant reports a connect only for the recorded device, or
                            // for any device while none is recorded. The first device to connect
                            // then becomes the recorded one.
                            if (StrUtil.MANUFACTURER.equals("sf")
                                    && (getConnectedmac().equals("") || getConnectedmac().equals(device.getAddress()))) {
                                LogUtil.d(TAG, "发送顺丰开机广播");
                                Intent stateIntent = new Intent();
                                stateIntent.setAction("sf.action.BLUETOOTH_CONNECT_STATE_CHANGE");
                                stateIntent.putExtra("CONNECT_STATE", 1);
                                stateIntent.putExtra("tag", BluetoothLeService.this.tag);
                                stateIntent.putExtra("mac", device.getAddress());
                                if (connectFromScan) {
                                    LogUtil.d("IS_RECONNECT=" + false);
                                    stateIntent.putExtra("IS_RECONNECT", false);
                                } else {
                                    LogUtil.d("IS_RECONNECT=" + true);
                                    stateIntent.putExtra("IS_RECONNECT", true);
                                }
                                sendBroadcast(stateIntent);
                                // The address is recorded only when none is stored, so a later
                                // connect from another device does not replace it.
                                if (getConnectedmac().equals("")) {
                                    setConnectedmac(device.getAddress());
                                }
                                connectFromScan = false;
                                // Marks the device connected for IDeviceImpl and, when a scanner
                                // listener is registered, reports this device to it as found.
                                IDeviceImpl.connected = true;
                                IScanner.ScannerStateListener stateListener = IScannerImpl.getStateListener();
                                LogUtil.d("mScannerStateListener=" + stateListener);
                                if (stateListener != null) {
                                    stateListener.onTargetDeviceFound(device, "elmeno");
                                }
                            }
                            // The elmeno variant sends ACTION_GATT_CONNECTED here as well as from
                            // the GATT callback, so its receivers can get the action twice for one
                            // connection.
                            if (StrUtil.MANUFACTURER.equals("elmeno")
                                    && (getConnectedmac().equals("") || getConnectedmac().equals(device.getAddress()))) {
                                Intent stateIntent = new Intent();
                                stateIntent.setAction(ACTION_GATT_CONNECTED);
                                stateIntent.putExtra("mac", device.getAddress());
                                if (connectFromScan) {
                                    LogUtil.d("IS_RECONNECT=" + false);
                                    stateIntent.putExtra("IS_RECONNECT", false);
                                } else {
                                    LogUtil.d("IS_RECONNECT=" + true);
                                    stateIntent.putExtra("IS_RECONNECT", true);
                                }
                                stateIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                                sendBroadcast(stateIntent);
                                if (getConnectedmac().equals("")) {
                                    setConnectedmac(device.getAddress());
                                }
                                connectFromScan = false;
                            }
                        } else if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                            LogUtil.i(TAG, "ACTION_CONNECTION_STATE_CHANGED  STATE_DISCONNECTED: " + device.getName()
                                    + " " + device.getAddress() + " boundState: " + device.getBondState());
                            LogUtil.i(TAG, "connectedmac=" + connectedmac);
                            // Clears the last reply so a thread in GetRevData does not take data
                            // from the previous connection.
                            mRevData = null;
                            // Unlike the connect branch, the "sf" disconnect needs an exact
                            // address match. With no recorded address nothing is sent.
                            if (StrUtil.MANUFACTURER.equals("sf")
                                    && getConnectedmac().equals(device.getAddress())) {
                                LogUtil.d(TAG, "sendBroadcast CONNECT_STATE_DISCONNECTED");
                                Intent stateIntent = new Intent();
                                stateIntent.setAction("sf.action.BLUETOOTH_CONNECT_STATE_CHANGE");
                                // CONNECT_STATE 2 marks a disconnect, against 1 for a connect. The
                                // activeDisconnect flag travels with it and is then cleared.
                                stateIntent.putExtra("CONNECT_STATE", 2);
                                stateIntent.putExtra("tag", BluetoothLeService.this.tag);
                                stateIntent.putExtra("activeDisconnect", activeDisconnect);
                                stateIntent.putExtra("mac", device.getAddress());
                                sendBroadcast(stateIntent);
                                IDeviceImpl.connected = false;
                                activeDisconnect = false;
                            }
                            if (StrUtil.MANUFACTURER.equals("elmeno")
                                    && (getConnectedmac().equals("") || getConnectedmac().equals(device.getAddress()))) {
                                Intent stateIntent = new Intent();
                                stateIntent.setAction(ACTION_GATT_DISCONNECTED);
                                stateIntent.putExtra("mac", device.getAddress());
                                stateIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                                sendBroadcast(stateIntent);
                            }
                            // Tears down the service's own connection only when the dropped device
                            // is the one passed to connect and is not bonded. For a bonded device
                            // the GATT object is kept.
                            if (mBluetoothDeviceAddress != null
                                    && mBluetoothDeviceAddress.equals(device.getAddress())
                                    && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                                disconnect();
                            }
                            LogUtil.d(TAG, "ble bluetooth disconnect");
                        }
                    }
                } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    // ACL and bond events are only logged; the values read in these branches are
                    // not used.
                    LogUtil.d("ACTION_ACL_CONNECTED");
                    if (device != null) {
                        device.getName();
                    }
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    LogUtil.d("ACTION_ACL_DISCONNECTED");
                    if (device != null) {
                        device.getName();
                    }
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    LogUtil.d("ACTION_BOND_STATE_CHANGED");
                    if (device != null) {
                        intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, 0);
                        device.getName();
                    }
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    LogUtil.d(TAG, "ACTION_STATE_CHANGED");
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(e.getMessage());
            }
        }
    };

    /**
     * Registers the receiver for ACL, bond, adapter-connection and adapter-state changes.
     * onDestroy unregisters it, so the two must stay paired.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i(TAG, "service onCreate");
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    // Various callback methods defined by the BLE API.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // True while a multi-packet configuration reply is being collected; later notifications
        // are appended to xmlReturn while it is set.
        Boolean isGetxmlReturn = false;
        // Text of the configuration reply collected so far. It is cleared after the version reply
        // is broadcast.
        String xmlReturn = "";


        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {

            LogUtil.d(TAG, "onConnectionStateChange status=" + status);
            String intentAction;

            // Any status other than success takes the else branch whatever newState is, so a
            // failed attempt that reports STATE_CONNECTED is still handled as an error.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    intentAction = ACTION_GATT_CONNECTED;

                    LogUtil.i(TAG, "Connected to GATT server.");
                    // Attempts to discover services after successful
                    // connection.
                    boolean result = mBluetoothGatt.discoverServices();
                    Log.v(TAG, "Attempting to start service discovery... "
                            + (result ? "succeed" : "failed"));


                    // Unlike the receiver's elmeno branch, this path leaves connectFromScan
                    // unchanged after broadcasting.
                    if (StrUtil.MANUFACTURER.equals("elmeno")
                            && (BluetoothLeService.this.getConnectedmac().equals("") || BluetoothLeService.this.getConnectedmac().equals(gatt.getDevice()
                            .getAddress()))) {
                        Intent intent = new Intent();
                        intent.setAction(intentAction);
                        intent.putExtra("mac", gatt.getDevice()
                                .getAddress());
                        if (connectFromScan) {
                            LogUtil.d("IS_RECONNECT=" + false);
                            intent.putExtra("IS_RECONNECT", false);
                        } else {
                            LogUtil.d("IS_RECONNECT=" + true);
                            intent.putExtra("IS_RECONNECT", true);
                        }
                        intent.putExtra(
                                BluetoothDevice.EXTRA_DEVICE,
                                gatt.getDevice());
                        sendBroadcast(intent);
                        if (BluetoothLeService.this.getConnectedmac().equals("")) {
                            BluetoothLeService.this
                                    .setConnectedmac(gatt.getDevice()
                                            .getAddress());
                        }
                    }


                    // Waiters are released from onServicesDiscovered once discovery has started.
                    if (result) {
                        return;
                    }
                    // Discovery could not start, so onServicesDiscovered will not run. The error
                    // is recorded and waiters are released below instead.
                    mError = 4101;

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A clean disconnect updates the state, tells listeners with both device
                    // extras, and clears mRevData so GetRevData starts empty on the next
                    // connection.
                    intentAction = ACTION_GATT_DISCONNECTED;
                    mConnectionState = STATE_DISCONNECTED;
                    LogUtil.i(TAG, "Disconnected from GATT server.");
                    sendExtraDeviceBroadcast(intentAction, gatt.getDevice());
                    mRevData = null;
                }
            } else {
                LogUtil.i(TAG, "onConnectionStateChange error " + status);
                // Example: a status of 133 (0x85) is stored as 0x8085, which keeps connection
                // errors apart from discovery errors marked with 0x4000.
                mError = status | 0x8000;
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    mConnectionState = STATE_DISCONNECTED;
                    LogUtil.i(TAG, "Disconnected from GATT server.");
                    sendExtraDeviceBroadcast(ACTION_GATT_DISCONNECTED, gatt.getDevice());
                }
                // On Android 8.0 and later a failed connection is also torn down through
                // disconnect(), which closes the GATT object and clears isConnect so connect can
                // be called again.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    BluetoothLeService.this.disconnect();
                }

            }

            // Reached by every branch except a successful connect whose discovery started;
            // onServicesDiscovered releases that case later.
            synchronized (mLock) {
                mLock.notifyAll();
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtil.d(TAG, "onServicesDiscovered");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.v(TAG, "Services discovered");
                // Only the service at SERVICE_UUID is used. Without it no notification is enabled,
                // but ACTION_GATT_SERVICES_DISCOVERED is still broadcast.
                mUartGattService = gatt
                        .getService(UUIDManager.SERVICE_UUID);
                if (mUartGattService != null) {
                    // Stores the discovered gatt so that later writes go through the object that
                    // finished discovery.
                    mBluetoothGatt = gatt;

                    // Notifications on NOTIFY_UUID feed onCharacteristicChanged; without them no
                    // replies, scan data or acknowledgements arrive.
                    boolean state = BluetoothUtils.enableNotification(gatt, true,
                            mUartGattService.getCharacteristic(UUIDManager.NOTIFY_UUID));
                    Log.v(TAG, "register Uart notification " + state + " ");

                }
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                // Example: a discovery status of 129 (0x81) is stored as 0x4081.
                mError = status | 0x4000;
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }

            synchronized (mLock) {
                mLock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            LogUtil.d("onCharacteristicRead");
            LogUtil.d(TAG, "onCharacteristicRead");
            try {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Reads from any device other than the recorded one are ignored.
                    if (gatt.getDevice().getAddress().equals(getConnectedmac())) {

                        String hex = BluetoothUtils.bytesToHexString(characteristic.getValue());
                        // Values shorter than 4 hex digits are parsed as hex, so one byte 0x5A
                        // gives "5A" and then 90. Longer values go through
                        // BluetoothUtils.fromHexString and are parsed as decimal. A value that
                        // fails to parse throws NumberFormatException, which the outer catch
                        // swallows, and the previous value stays.
                        deviceStateBattery = String
                                .valueOf(hex.length() < 4 ? Integer.parseInt(hex, 16) : Integer.parseInt(BluetoothUtils.fromHexString(hex)));

                        // Battery broadcasts go out only for the battery-level characteristic and
                        // only while isGetDeviceState is false. The same number is sent as a
                        // string in BATTERY_LEVEL_DATA and as an int in the "sf" battery action.
                        if (!isGetDeviceState && UUIDManager.BATTERY_LEVEL_UUID.toString()
                                .equals(characteristic.getUuid().toString())) {

                            LogUtil.d(TAG, "电量=" + hex);
                            LogUtil.d(TAG,
                                    "电量="
                                            + String.valueOf(hex.length() < 4 ? Integer.parseInt(hex, 16)
                                            : Integer.parseInt(BluetoothUtils.fromHexString(hex))));
                            BleUpdate.setBattery(hex.length() < 4 ? Integer.parseInt(hex, 16)
                                    : Integer.parseInt(BluetoothUtils.fromHexString(hex)));
                            broadcastUpdate(BATTERY_LEVEL_DATA, String.valueOf(hex.length() < 4 ? Integer.parseInt(hex, 16)
                                    : Integer.parseInt(BluetoothUtils.fromHexString(hex))));

                            broadcastData("sf.action.BLUETOOTH_BATTERY_CHANGE",
                                    "BATTERY_LEVEL",
                                    Integer.parseInt(String.valueOf(hex.length() < 4 ? Integer.parseInt(hex, 16)
                                            : Integer.parseInt(BluetoothUtils.fromHexString(hex)))));

                        }
                    }
                } else {
                    LogUtil.e(TAG, "onCharacteristicRead error: " + status);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu,
                                 int status) {
            super.onMtuChanged(gatt, mtu, status);
            LogUtil.d("mtu=" + mtu);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi,
                                     int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            LogUtil.d("onReadRemoteRssi");
            LogUtil.d(TAG, "onReadRemoteRssi");
            LogUtil.i(TAG, "onReadRemoteRssi rssi: "
                    + rssi);
            // RSSI is broadcast only for the recorded device.
            if (gatt.getDevice().getAddress().equals(getConnectedmac())) {
                Intent intent = new Intent("elmeno.acation.getrssi");
                intent.putExtra("rssi", rssi);
                sendBroadcast(intent);
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            LogUtil.d("onCharacteristicWrite");
            LogUtil.d(TAG, "onCharacteristicWrite");
            // The outcome is only logged; none of the write methods wait for this callback.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.v(TAG, "onCharacteristicWrite hex: ["
                        + BluetoothUtils.bytesToHexString(characteristic
                        .getValue()) + "]");
            } else {
                Log.v(TAG, "onCharacteristicWrite failed " + status);
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            LogUtil.d(TAG, "onCharacteristicChanged");
            // deviceStateData is updated for every characteristic, before the check that limits
            // the rest of the handling to NOTIFY_UUID.
            byte[] data = characteristic.getValue();
            deviceStateData = new String(data);

            if (UUIDManager.NOTIFY_UUID.toString().equals(characteristic.getUuid().toString())) {
                LogUtil.d("data=" + new String(data));
                String rawHexString = BluetoothUtils.bytesToHexString(characteristic.getValue());
                // Setting mRevData releases any thread polling in GetRevData. It is set for every
                // notify packet, whichever device sent it.
                mRevData = rawHexString;
                BleUpdate.setmRevData(mRevData);
                LogUtil.e(TAG, "rawHexString=" + rawHexString);

                // Acknowledgement check for SetXMLThread. While canSetXML is false, a packet
                // containing either pattern sets it back to true and returns early, so the ack is
                // not treated as scan data. If setCommandEnd marks the final batch, SET_XML_END is
                // broadcast here. When canSetXML is already true, the packet goes on to normal
                // handling.
                if (rawHexString.contains("063B03") || rawHexString.contains("153B03")) {
                    if (!canSetXML) {
                        LogUtil.d("返回成功");
                        canSetXML = true;
                        if (setCommandEnd) {
                            broadcastUpdate(SET_XML_END, "");
                            canSetXML = true;
                            setCommandEnd = false;
                        }
                        return;
                    }
                }
                if (rawHexString.startsWith("5DCC")) {
                    LogUtil.d("START_PACKET_HEX");
                } else if (rawHexString.startsWith("5DCF")) {
                    LogUtil.d("START_BATTERY_COMMAND_HEX");
                } else if (rawHexString.startsWith("5DDF")) {
                    LogUtil.d("START_BATTERY_STATUS_COMMAND_HEX");
                } else {
                    // A second acknowledgement form: a packet ending in "063B03" that is not the
                    // start of a configuration reply also releases SetXMLThread, but handling
                    // continues.
                    if (!rawHexString.startsWith("020130303030") && rawHexString.endsWith("063B03")) {
                        LogUtil.d("返回成功");
                        canSetXML = true;
                    }

                }

                if (StrUtil.MANUFACTURER.equals("sf")) {
                    // For the "sf" variant, a packet with this 14-character prefix passes its 12
                    // hex characters at offsets 14 to 25 to BluetoothUtils.unboundDevice. This
                    // runs before the recorded-device filter below.
                    if (rawHexString.startsWith("5DCE0101060006")) {
                        String mac = rawHexString.substring(14, 26);
                        BluetoothUtils.unboundDevice(mac);
                    }
                }


                LogUtil.d("connectedmac=" + getConnectedmac());

                // Everything below runs only for the recorded device.
                if (gatt.getDevice().getAddress().equals(getConnectedmac())) {
                    if (StrUtil.MANUFACTURER.equals("sf")) {
                        // The "sf" path forwards only packets for which sendResponsePacket returns
                        // true, namely those starting with 5DCC and longer than 18 characters.
                        // Other packet types are handled inside sendResponsePacket.
                        boolean canSendScanCode = sendResponsePacket(gatt, rawHexString);
                        if (canSendScanCode) {
                            sendScanResult(rawHexString);
                            mRevDataByte = characteristic.getValue();
                        }
                    } else {
                        LogUtil.d("通用版=" + new String(data));
                        // Configuration replies start with this prefix. Without the terminator in
                        // the same packet, the reply spans several notifications and collection
                        // starts, replacing any earlier text. With the terminator, the packet is
                        // broadcast as scan data instead.
                        if (rawHexString.startsWith("020130303030")) {
                            if (!rawHexString.contains("063B03")) {
                                LogUtil.d("GET_CONFIG_CALLBACK_PACKET_START");
                                isGetxmlReturn = true;
                                xmlReturn = new String(characteristic.getValue());
                            } else {
                                LogUtil.d("GET_CONFIG_CALLBACK_PACKET_START");
                                broadcastUpdate(SCAN_DATA, characteristic);
                                broadcastUpdate(SCAN_DATA_HEX, characteristic);
                            }
                        } else if (xmlReturn.contains("QRYPDN") && xmlReturn.contains("QRYFWV") && xmlReturn.contains("QRYBFW")) {
                            // Reached when the text collected from earlier packets holds all three
                            // query names that getCPUandBLEVersion sends. The current packet is
                            // not appended, and the collected text goes out as "VERSION".
                            LogUtil.d("设备版本号");
                            broadcastUpdate("VERSION", xmlReturn);
                            xmlReturn = "";
                            isGetxmlReturn = false;
                        } else if (!rawHexString.startsWith("020130303030") && rawHexString.contains("063B03")) {
                            // Last packet of a configuration reply: it is appended and the whole
                            // text is turned into XML. A collected reply holding the three version
                            // query names is taken by the branch above first.
                            isGetxmlReturn = false;
                            xmlReturn = xmlReturn + new String(characteristic.getValue());
                            LogUtil.d("xmlReturn=" + xmlReturn);
                            LogUtil.e(TAG, "xmlReturn=" + xmlReturn);
                            if (xmlReturn != null) {
                                // Fields are split on ';'. The loop skips the first and last
                                // elements, so only the fields between them become Command nodes.
                                String[] nodes = xmlReturn.split(";");
                                String nodeStr = "";
                                for (int i = 1; i < nodes.length - 1; i++) {
                                    // A field with commas holds a base command followed by
                                    // sub-values. Example: "ABCDEF1x,GHI22y" gives command
                                    // "ABCDEF1" after dropping its last character and a node
                                    // ABCDEF=1. For "GHI22y" it gives the name "ABC"+"GHI" and the
                                    // value "22", again with the last character dropped.
                                    if (nodes[i].contains(",")) {
                                        String[] subNode = nodes[i].split(",");
                                        String command = subNode[0].substring(0, Math.max(0, subNode[0].length() - 1));
                                        String commandStr = command.substring(0, Math.min(3, command.length()));
                                        String commandValue = "";
                                        if (command.length() > 6) {
                                            commandValue = command.substring(0, 6);
                                            String value = command
                                                    .substring(6, command.length());
                                            nodeStr = nodeStr + "<Command CommandName=\""
                                                    + commandValue + "\" Value=\"" + value
                                                    + "\"/>\n";
                                        }

                                        for (int m = 1; m < subNode.length; m++) {
                                            // Sub-values of 4 characters or fewer produce no node.
                                            if (subNode[m].length() > 4) {
                                                commandValue = commandStr + subNode[m].substring(0, 3);
                                                LogUtil.d("commandname=" + commandValue);
                                                command = subNode[m];

                                                nodeStr = nodeStr + "<Command CommandName=\""
                                                        + commandValue + "\" Value=\"" + command.substring(3, command.length() - 1)
                                                        + "\"/>\n";
                                            }
                                        }
                                    } else {
                                        // Plain field: the last character is dropped, the first 6
                                        // characters are the name and the rest is the value.
                                        // "ABCDEF123x" gives ABCDEF=123, while 6 characters or
                                        // fewer produce no node.
                                        String command = nodes[i].substring(0, nodes[i].length() - 1);
                                        String commandValue = "";
                                        if (command.length() > 6) {
                                            commandValue = command.substring(0, 6);
                                            String value = command
                                                    .substring(6, command.length());
                                            nodeStr = nodeStr + "<Command CommandName=\""
                                                    + commandValue + "\" Value=\"" + value
                                                    + "\"/>\n";
                                        }


                                    }
                                }

                                // devicename comes from connect or the receiver and is inserted
                                // without escaping as DeviceType.
                                String config = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<EzsySet DeviceType=\"" + devicename + "\">\n" + nodeStr + "</EzsySet>";
                                LogUtil.d("config=" + config);
                                broadcastUpdate(GET_XML, config);
                            }
                        } else {
                            // Middle packets of a multi-packet configuration reply are collected
                            // here. Anything else with content is a scan result, sent both as text
                            // and as spaced hex.
                            if (isGetxmlReturn) {
                                LogUtil.d("isGetxmlReturn");
                                xmlReturn = xmlReturn + new String(characteristic.getValue());
                            } else if (data.length > 0) { // an empty notification acknowledges an upgrade step
                                LogUtil.d("扫码结果");
                                broadcastUpdate(SCAN_DATA, characteristic);
                                broadcastUpdate(SCAN_DATA_HEX, characteristic);
                            }
                        }

                    }
                }


            }

        }

    };

    /**
     * Sends the action with both the "mac" string and the BluetoothDevice parcel, so receivers can
     * use either one.
     */
    private void sendExtraDeviceBroadcast(String action, BluetoothDevice device) {
        final Intent intent = new Intent(action);
        intent.putExtra("mac", device
                .getAddress());
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, String data) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA,
                data);
        sendBroadcast(intent);
    }

    /**
     * Unlike broadcastUpdate, the caller chooses the extra key, because the "sf" actions use their
     * own keys.
     */
    private void broadcastData(final String action, String tag, String data) {
        final Intent intent = new Intent(action);
        intent.putExtra(tag,
                data);
        sendBroadcast(intent);
    }

    private void broadcastData(final String action, String tag, int data) {
        final Intent intent = new Intent(action);
        intent.putExtra(tag,
                data);
        sendBroadcast(intent);
    }

    /**
     * Builds one broadcast from a characteristic value. The heart-rate branch ignores the action.
     * Otherwise the action chooses the payload form, and an action matching none of the three gets
     * no payload extra.
     */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        LogUtil.d("broadcastUpdate");
        final Intent intent = new Intent(action);

        // This is special handling for the Heart Rate Measurement profile. Data
        // parsing is
        // carried out as per profile specifications.
        if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format = -1;
            // Per the heart rate profile, bit 0 of the value's flags byte picks a UINT16 or UINT8
            // value at offset 1.
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
                LogUtil.d(TAG, "Heart rate format UINT16.");
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
                LogUtil.d(TAG, "Heart rate format UINT8.");
            }
            final int heartRate = characteristic.getIntValue(format, 1);
            LogUtil.d(TAG,
                    String.format("Received heart rate: %d", heartRate));
            intent.putExtra(EXTRA_DATA, String.valueOf(heartRate));
        } else {
            // For all other profiles, writes the data formatted in HEX.
            final byte[] data = characteristic.getValue();
            // A null or empty value is still broadcast, but with no extra.
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(
                        data.length);
                // Example: bytes 0x41 0x0A give "41 0A ", with a trailing space.
                for (byte byteChar : data) {
                    stringBuilder.append(String.format("%02X ", byteChar));
                }
                if (action.equals(SCAN_DATA)) {
                    // Bytes are decoded with the platform default charset.
                    intent.putExtra(EXTRA_DATA, new String(data));
                }
                if (action.equals(SCAN_DATA_HEX)) {
                    intent.putExtra(EXTRA_DATA, stringBuilder.toString());
                }

                if (action.equals("sf.action.SCAN_CODE_RESULT")) {
                    intent.putExtra("EXTRA_CODE_RESULT", new String(data));
                }
            }
        }
        sendBroadcast(intent);
    }

    /**
     * Returned from onBind so that a client in the same process can call this service's methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the "sf" variant reads the tag, and each bind overwrites it.
        if (StrUtil.MANUFACTURER.equals("sf")) {
            tag = intent.getStringExtra("tag");
        }
        LogUtil.d("tag =" + tag);
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that
        // BluetoothGatt.close() is called
        // such that resources are cleaned up properly.
        close();
        // Closing here releases the GATT object and clears isConnect, so the next client has to
        // connect again.
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize(Context context) {
        // Stored before any check, so the static preference helpers work even if Bluetooth setup
        // fails below.
        BluetoothLeService.mContext = context;
        // For API level 18 and above, get a reference to BluetoothAdapter
        // through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            // The manager is fetched once and kept; the adapter is fetched again on every call.
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                LogUtil.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            LogUtil.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        // The PHY support results are only logged and do not change how the service connects.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                boolean supported = mBluetoothAdapter.isLe2MPhySupported();
                LogUtil.d(
                        "if LE 2M PHY feature is supported=" + supported);
                boolean supported1 = mBluetoothAdapter.isLeCodedPhySupported();
                LogUtil.d(
                        " if LE Coded PHY feature is supported=" + supported1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mDestroy = false;

        mSimpleDateFormat = new SimpleDateFormat("mm:ss");
        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The
     * connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(final String address) {
        Log.w(TAG, "connect");
        LogUtil.d(StrUtil.getSDKVersion());
        // initialize must have succeeded first, because a null adapter makes connect fail.
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG,
                    "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Bonded devices are only logged here.
        Set<BluetoothDevice> pairedDevice = mBluetoothAdapter.getBondedDevices();
        if (pairedDevice.size() > 0) {
            for (BluetoothDevice device : pairedDevice)
                LogUtil.e("Mac Addressess",
                        "are: " + mBluetoothAdapter.getRemoteDevice(device.getAddress()));
        }

        // A second connect while one is open or pending returns true without comparing the
        // address. Call disconnect or close first to switch devices.
        if (isConnect) {
            return true;
        }

        // For an address in an invalid format, getRemoteDevice throws IllegalArgumentException,
        // which this method does not catch.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // Spaces are removed and a null name becomes an empty string before it is used as the XML
        // DeviceType.
        devicename = device.getName();
        if (devicename != null) {
            devicename = devicename.replaceAll(" ", "");
        } else {
            devicename = "";
        }
        // autoConnect is true, so Android keeps waiting in the background and connects whenever
        // the device becomes available, instead of giving up after a short timeout.
        mBluetoothGatt = device.connectGatt(this, true, mGattCallback);
        LogUtil.d(TAG, "Trying to create a new connection.");
        // The state is set as soon as connectGatt returns; the real outcome arrives later through
        // mGattCallback.
        mBluetoothDeviceAddress = address;
        mError = 0;
        mConnectionState = STATE_CONNECTING;
        isConnect = true;
        return true;
    }

    public void startUpgrade(String deviceAddress) {
        if (mBluetoothGatt != null) {
            // The upgrade runs in BleUpdate on the current connection. Without a connection the
            // call does nothing.
            new BleUpdate(mBluetoothGatt, mContext).startUpgrade(mBluetoothGatt, mBluetoothDeviceAddress, deviceAddress);
        }


    }


    /**
     * Disconnects an existing connection or cancel a pending connection. The
     * disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        LogUtil.d("disconnect ble");
        LogUtil.d("mBluetoothGatt=" + mBluetoothGatt);
        try {
            // Closes the GATT object right after disconnecting it. mBluetoothGatt keeps the closed
            // object until close() sets it to null.
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        isConnect = false;
    }

    /**
     * After using a given BLE device, the app must call this method to ensure
     * resources are
     * released properly.
     */
    public void close() {
        // A second call returns at once because mBluetoothGatt is already null.
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        isConnect = false;
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read
     * result is reported
     * asynchronously through the
     * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification. False otherwise.
     */
    public void setCharacteristicNotification(
            BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        // This is specific to Heart Rate Measurement.
        if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            // Writing the client configuration descriptor makes the device start sending;
            // setCharacteristicNotification on its own only turns on local delivery.
            BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(UUID
                            .fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor
                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This
     * should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes
     * successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null, not an empty list, when there is no connection.
        if (mBluetoothGatt == null)
            return null;

        return mBluetoothGatt.getServices();
    }


    /**
     * Looks up the battery service and characteristic and requests a read. false means there is no
     * connection, no battery service or characteristic, or the read could not be queued.
     */
    public boolean readBluetoothBattery() {
        if (mBluetoothGatt == null)
            return false;
        // Overwrites the shared mUartGattService with the battery service.
        mUartGattService = mBluetoothGatt
                .getService(UUIDManager.BATTERY_SERVICE_UUID);

        if (mUartGattService == null) {
            LogUtil.e(TAG, "mUartGattService == null");
            return false;
        }

        BluetoothGattCharacteristic batteryCharacteristic = mUartGattService.getCharacteristic(UUIDManager.BATTERY_LEVEL_UUID);

        if (batteryCharacteristic == null) {
            return false;
        }
        // Notification is enabled locally, but onCharacteristicChanged handles only NOTIFY_UUID
        // packets. The value read now arrives in onCharacteristicRead.
        mBluetoothGatt.setCharacteristicNotification(batteryCharacteristic, true);
        // Returns whether the read was queued, not the battery value.
        return mBluetoothGatt.readCharacteristic(batteryCharacteristic);
    }

    public boolean readScanData() {
        try {
            if (mBluetoothGatt == null)
                return false;

            mUartGattService = mBluetoothGatt
                    .getService(UUIDManager.SERVICE_UUID);
            LogUtil.d("mUartGattService=" + mUartGattService);
            // A missing service makes this line throw inside the try, so readScanData returns
            // false.
            BluetoothGattCharacteristic notifyCharacteristic = mUartGattService.getCharacteristic(UUIDManager.NOTIFY_UUID);
            BluetoothUtils.enableNotification(mBluetoothGatt, true, notifyCharacteristic);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Sends a packet given as hex text to the UART_TX characteristic of the SERVICE_UUID service.
     * The result only says whether the write was queued; with the no-response write type, delivery
     * is not confirmed.
     */
    public boolean writeBluetoothData(String dataPacket) {
        if (mBluetoothGatt == null || dataPacket == null) {
            return false;
        }
        BluetoothGattCharacteristic commandCharacteristic = null;
        try {
            mUartGattService = mBluetoothGatt
                    .getService(UUIDManager.SERVICE_UUID);

            LogUtil.d("mUartGattService=" + mUartGattService);

            if (mUartGattService == null) {
                return false;
            }

            commandCharacteristic = mUartGattService.getCharacteristic(UUIDManager.UART_TX_CHARACTERISTIC_UUID);

            if (commandCharacteristic == null) {
                return false;
            }

            mBluetoothGatt.setCharacteristicNotification(commandCharacteristic, true);

            commandCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            // An exception from the hex conversion is caught and becomes false.
            commandCharacteristic.setValue(BluetoothUtils.getHexBytes(dataPacket));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return mBluetoothGatt.writeCharacteristic(commandCharacteristic);


    }

    public void getChargeState() {
        Log.v(TAG, " getChargeState " + mBluetoothGatt);
        if (mBluetoothGatt == null) {
            return;
        }
        String hex = "@WLSQCS";

        String data = BluetoothUtils.stringtoHex(hex);

        String dataPacket = BluetoothUtils.getWriteDataPacket(data);

        writeBluetoothData(dataPacket);
    }

    /**
     * Accepts hex or plain text. Text is converted with stringtoHex, then getWriteDataPacket
     * frames either form. A text command made only of hex digits passes isHexString and is sent
     * unconverted, as raw bytes.
     */
    public boolean writeCommand(String command) {
        Log.v(TAG, " getChargeState " + mBluetoothGatt);
        if (mBluetoothGatt == null) {
            return false;
        }

        String data = command;

        if (!BluetoothUtils.isHexString(data)) {
            data = BluetoothUtils.stringtoHex(command);
        }

        String dataPacket = BluetoothUtils.getWriteDataPacket(data);

        return writeBluetoothData(dataPacket);
    }

    /**
     * gatt is used only for the null check; the packet goes through writeBluetoothData(String),
     * which uses mBluetoothGatt.
     */
    public boolean writeCommand(String command, BluetoothGatt gatt) {
        Log.v(TAG, " getChargeState " + gatt);
        if (gatt == null) {
            return false;
        }

        String data = command;

        if (!BluetoothUtils.isHexString(data)) {
            data = BluetoothUtils.stringtoHex(command);
        }

        String dataPacket = BluetoothUtils.getWriteDataPacket(data);


        return writeBluetoothData(dataPacket);
    }

    public void getCPUandBLEVersion() {
        Log.v(TAG, " getChargeState " + mBluetoothGatt);
        if (mBluetoothGatt == null) {
            return;
        }

        // All three queries go in one packet. Their names are what onCharacteristicChanged looks
        // for to recognise the combined reply.
        String data = BluetoothUtils.stringtoHex("@QRYPDN;QRYFWV;QRYBFW");

        String dataPacket = BluetoothUtils.getWriteDataPacket(data);

        writeBluetoothData(dataPacket);
    }


    /**
     * Runs SetXMLThread in the background, so this returns at once. Completion is reported by the
     * SET_XML_END broadcast.
     */
    public void setXML(String xmlPath) {
        SetXMLThread mSetXMLThread = new SetXMLThread(xmlPath);
        mSetXMLThread.start();
    }

    /**
     * Sends Command.find_command with the same text-to-hex framing as the other queries.
     */
    public void findDevice() {
        Log.v(TAG, " getChargeState " + mBluetoothGatt);
        if (mBluetoothGatt == null) {
            return;
        }
        String command = Command.find_command;

        String data = BluetoothUtils.stringtoHex(command);

        String dataPacket = BluetoothUtils.getWriteDataPacket(data);

        writeBluetoothData(dataPacket);
    }

    public void beep(int onTime, int offTime, int repeatCount) {
        Log.v(TAG, " getChargeState " + mBluetoothGatt);
        if (mBluetoothGatt == null) {
            return;
        }
        // Example: beep(100, 50, 3) sends "#BEEPON100F50T3V".
        String command = "#BEEPON" + onTime + "F" + offTime + "T" + repeatCount + "V";

        Log.v(TAG, " command = " + command);

        String data = BluetoothUtils.stringtoHex(command);

        String dataPacket = BluetoothUtils.getWriteDataPacket(data);

        writeBluetoothData(dataPacket);

    }


    /**
     * Sorts "sf" packets longer than 18 hex characters by prefix. Only 5DCC packets return true
     * and go on to sendScanResult. 5DCF and 5DDF packets have a field taken from offset 14, and
     * other prefixes go to specialHandle. Shorter or null input returns false without any
     * handling.
     */
    public boolean sendResponsePacket(BluetoothGatt gatt, String rawHexString) {
        if (rawHexString != null && rawHexString.length() > 18) {
            if (rawHexString.startsWith("5DCC")) {
                return true;
            } else if (rawHexString.startsWith("5DCF")) {
                String battery = BluetoothUtils.subHexString(rawHexString, 14, 4);
                handleCharacteristicRead(battery);
            } else if (rawHexString.startsWith("5DDF")) {
                // handleChargeStateChange acts only when this extracted field is exactly 2
                // characters long.
                handleChargeStateChange(BluetoothUtils.subHexString(rawHexString, 14, 4));
            } else {
                specialHandle(gatt, rawHexString);
            }
        }
        return false;
    }

    private void specialHandle(BluetoothGatt gatt, String rawHexString) {
        // From a 30-character packet, the 8 hex characters at offsets 6 to 13 are placed between
        // "5DCE00" and "02F1D1". The result is a 20-character, 10-byte reply sent back on the same
        // gatt.
        if (rawHexString.startsWith("5DCE") && rawHexString.length() == 30) {
            Log.v(TAG, " command handle");
            String command = String.format("%s00%s%s%s",
                    "5DCE",
                    rawHexString.substring(6, 6 + 8),
                    "02",
                    "F1D1");
            writeBluetoothData(gatt, command);
            mCurrentUnboundAddress = rawHexString.substring(14, 14 + 12);
        }

    }

    /**
     * Device name set by connect and by the receiver. It is used only as the DeviceType attribute
     * of the configuration XML.
     */
    private String devicename;

    /**
     * Like writeBluetoothData(String), but it writes on the given gatt and leaves mUartGattService
     * untouched.
     */
    public boolean writeBluetoothData(BluetoothGatt gatt, String dataPacket) {
        if (gatt == null || dataPacket == null) {
            return false;
        }
        BluetoothGattService service = gatt
                .getService(UUIDManager.SERVICE_UUID);
        if (service == null) {
            return false;
        }
        BluetoothGattCharacteristic character = service.getCharacteristic(UUIDManager.UART_TX_CHARACTERISTIC_UUID);

        if (character == null) {
            return false;
        }
        gatt.setCharacteristicNotification(character, true);

        character.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        character.setValue(BluetoothUtils.getHexBytes(dataPacket));
        return gatt.writeCharacteristic(character);

    }

    /**
     * Only a 2-character value is used: "31" gives state 1 and any other 2-character value gives
     * 0. Null and other lengths send nothing.
     */
    public void handleChargeStateChange(String info) {
        LogUtil.i(TAG, "handleChargeStateChange: " + info);
        if (info != null) {
            if (info.length() != 2) {
                return;
            }
            int chargeState = 0;
            if (info.equals("31")) {
                chargeState = 1;
            }
            BluetoothUtils.sendBatteryChargeStateInfo(mContext, chargeState);
        }
    }

    private void sendUpdateCommand() {
        Log.v(TAG, " getChargeState " + mBluetoothGatt);
        if (mBluetoothGatt == null) {
            return;
        }
        // Uses the same text-to-hex framing as the other query commands.
        String hex = "@WLSOTA";

        String data = BluetoothUtils.stringtoHex(hex);

        String dataPacket = BluetoothUtils.getWriteDataPacket(data);

        writeBluetoothData(dataPacket);
    }


    public void handleCharacteristicRead(String battery) {
        LogUtil.i(TAG, "handleCharacteristicRead: " + battery);
    }

    /**
     * Sends the commands from a configuration file in batches and waits for an acknowledgement
     * between batches. It shares canSetXML and setCommandEnd with onCharacteristicChanged, which
     * sets canSetXML back to true on an ack and sends SET_XML_END after the last batch's ack.
     */
    class SetXMLThread extends Thread {
        private String path;

        public SetXMLThread(String config) {
            path = config;
        }

        /**
         * Returns 0 at once for "NOACK" and 0 when the next reply equals expected. It returns -4
         * on a timeout or on a different reply.
         */
        private int readData(String expected, int timeoutMs) {
            if (expected.equals("NOACK")) {
                LogUtil.i(TAG, " readbuf noack  return direct");
                return 0;
            }

            String data = GetRevData(timeoutMs);

            if (data != null) {
                if (data.equals(expected)) {
                    return 0;
                }
                LogUtil.d(data);
            }
            LogUtil.i(TAG,
                    " readbuf : [" + (data != null) + "]");
            return -4;
        }

        @Override
        public void run() {

            // Without a connection nothing is sent and SET_XML_END is not broadcast.
            if (mBluetoothGatt == null) {
                return;
            }
            String commandInfo = StrUtil.getCommand(
                    path);

            LogUtil.e("",
                    "command=" + commandInfo);
            // The command text is split on ";;". Entries containing INTERF or WLSCLP are skipped
            // below and never sent.
            String[] commands = commandInfo.split(";;");

            String command = "";
            int batchCount = 0;
            for (int i = 0; i < commands.length; i++) {
                if (commands[i].contains("INTERF") || commands[i].contains("WLSCLP")) {
                    continue;
                }

                // Commands are joined with ';' and each batch gets one leading '@'. "A" and "B"
                // give "@A;B" once the trailing ';' is dropped.
                command = command + commands[i] + ";";
                // batchCount starts at 0 and is reset to 0 after a flush, so the first batch holds
                // 6 commands and each later batch holds 5.
                if (batchCount == 5) {
                    String commandEnd = "@" + command.substring(0, command.length() - 1);

                    LogUtil.d("subCommand=" + commandEnd);
                    String commandPacket = BluetoothUtils.getWriteDataPacket(BluetoothUtils.stringtoHex(commandEnd));
                    LogUtil.d("dataPacket=" + commandPacket);
                    writeBluetoothData(commandPacket);

                    // Blocks until onCharacteristicChanged sees an acknowledgement and sets
                    // canSetXML back to true. Without one within five seconds, the rest is not
                    // sent.
                    canSetXML = false;
                    long deadline = System.currentTimeMillis() + 5000;
                    while (!canSetXML) {
                        if (System.currentTimeMillis() > deadline) {
                            // canSetXML is set back to true before the thread ends, so the next
                            // setXML call does not start out waiting. SET_XML_END is not broadcast
                            // in this case.
                            canSetXML = true;
                            return;
                        }
                        SystemClock.sleep(10);
                    }
                    command = "";
                    batchCount = 0;
                }
                batchCount++;
            }

            LogUtil.d("commandEnd=");
            // The last batch is not waited for here: setCommandEnd tells onCharacteristicChanged
            // to broadcast SET_XML_END when its ack arrives. If every command was already sent in
            // full batches, for example exactly 6 or 11, the end is broadcast at once.
            if (!command.equals("")) {
                String commandEnd = "@" + command.substring(0, command.length() - 1);
                LogUtil.d("subCommand=" + commandEnd);
                String commandPacket = BluetoothUtils.getWriteDataPacket(BluetoothUtils.stringtoHex(commandEnd));
                LogUtil.d("dataPacket=" + commandPacket);
                writeBluetoothData(commandPacket);
                canSetXML = false;
                setCommandEnd = true;
            } else {
                broadcastUpdate(SET_XML_END, "");
                canSetXML = true;
                setCommandEnd = false;
            }


        }
    }


    /**
     * Shared with SetXMLThread. false means a batch was sent and its acknowledgement has not
     * arrived yet; volatile lets the sender's polling loop see the callback's update.
     */
    volatile boolean canSetXML = true;

    /**
     * True from the moment the last batch is sent until its acknowledgement triggers SET_XML_END.
     */
    private boolean setCommandEnd = false;

    /**
     * Sends bytes through write() and waits up to 2 seconds for the next notify reply, repeating
     * the whole send while the reply is "21". A timeout leaves rev null, so rev.equals throws and
     * the catch returns "-1"; any other exception ends the same way.
     */
    public String SendDataAndReceive(byte[] mbuf) {
        mRevData = null;
        mRevDataByte = null;
        String rev;
        try {
            LogUtil.i(TAG,
                    " to write: [" + (mbuf.length < 50 ? HexDump.dumpHexString(mbuf) : mbuf.length) + "]");
            do {
                mRevData = null;
                write(mbuf, 50);
                rev = GetRevData(2000);
            } while (rev.equals("21"));
            return rev;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG,
                    " to write: Exception[" + (mbuf.length < 50 ? HexDump.dumpHexString(mbuf) : mbuf.length) + "]");
            return "-1";
        }
    }

    /**
     * Splits src into chunks of at most 235 bytes, puts UPDATE_HEAD before each chunk's hex and
     * sends it with writeCommand. A failed chunk is retried from the same offset and decrements
     * count, which starts at 50, so the loop stops after 51 failures in total. It returns the
     * number of bytes sent; 500 bytes go as 235, 235 and 30.
     */
    public int write(byte[] src, final int timeoutMillis) throws IOException {
        LogUtil.i("BleSerialDriver", "srcLen: " + src.length +
                " write: " + HexDump.toHexString(src));
        int offset = 0;
        int count = 50;
        while (offset < src.length && count >= 0) {
            final boolean writeSuccess;
            synchronized (mWriteBufferLock) {
                final byte[] writeBuffer;

                final int writeLength =
                        Math.min(src.length - offset, mWriteBuffer.length);
                // A src that fits in one chunk is sent from its own array. Otherwise the chunk is
                // copied into mWriteBuffer, which is why the copy and the send both happen under
                // mWriteBufferLock.
                if (offset == 0 && src.length <= mWriteBuffer.length) {
                    // direct access opt
                    writeBuffer = src;
                } else {
                    // src to mWriteBuffer
                    System.arraycopy(src, offset, mWriteBuffer, 0, writeLength);
                    writeBuffer = mWriteBuffer;
                }
                int amtWritten;
                try {
                    String rawHexString = UPDATE_HEAD + HexDump.toHexString(writeBuffer, 0, writeLength);
                    writeSuccess = writeCommand(rawHexString);
                    if (writeSuccess) {
                        amtWritten = writeLength;
                    } else {
                        amtWritten = 0;
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    amtWritten = 0;
                }


                writefilesize = writefilesize + writeLength;
                LogUtil.d(TAG,
                        "Wrote amt=" + amtWritten
                                + " attempted=" + writeLength + " count: " + count + " writefilesize: " + writefilesize + " filesize: " + filesize);
                offset += amtWritten;
                if (amtWritten == 0) {
                    count--;
                }
            }
        }
        return offset;
    }

    /**
     * Polls mRevData every 10 ms, raising timeouts under 100 ms to 100; a timeout of 2000 gives at
     * most 200 checks. Callers must clear mRevData first, or an earlier reply is returned at once.
     */
    private String GetRevData(int Timeout) {
        LogUtil.d(TAG, " GetRevData:   start ... "
                + Timeout);
        if (Timeout < 100) {
            Timeout = 100;
        }

        int delay = 0;
        while (delay < Timeout) {
            SystemClock.sleep(10);
            delay += 10;
            if (mRevData != null) {
                LogUtil.d(TAG, " GetRevData:  "
                        + mRevData + "  use time:  " + delay);
                return mRevData;
            }
        }

        LogUtil.d(TAG, " GetRevData:  timeout ");
        return null;
    }

    /**
     * Same polling as GetRevData, but on mRevDataByte, which only the "sf" scan path sets.
     */
    private byte[] GetRevDataByte(int Timeout) {
        LogUtil.d(TAG, " GetRevData:   start ... "
                + Timeout);
        if (Timeout < 100) {
            Timeout = 100;
        }

        int delay = 0;
        while (delay < Timeout) {
            SystemClock.sleep(10);
            delay += 10;
            if (mRevDataByte != null) {
                LogUtil.d(" GetRevData:  "
                        + mRevDataByte + "  use time:  " + delay);
                return mRevDataByte;
            }
        }

        LogUtil.d(TAG, " GetRevData:  timeout ");
        return null;
    }

    /**
     * Reports isConnect, which becomes true as soon as connect starts, before the link is actually
     * up.
     */
    public boolean getStatus() {
        return isConnect;
    }

    /**
     * Decodes the hex payload to text and broadcasts it as the "sf" scan result. codeType and
     * rawHexString appear only in the log.
     */
    private void postData(String rawHex, int codeType, String rawHexString) {
        if (rawHex == null) {
            return;
        }
        LogUtil.i(TAG, "postData: hex: [" + rawHex + "]  parse: [" + new String(BluetoothUtils.getHexBytes(rawHex))
                + "] codeType = [" + CodeType.getCodeTypeString(codeType) + "] callback: ");
        broadcastData("sf.action.SCAN_CODE_RESULT", "EXTRA_CODE_RESULT", new String(BluetoothUtils.getHexBytes(rawHex)));
    }

    private void handleConfigCallback(String rawHex) {
        if (rawHex != null) {
            String config = BluetoothUtils.fromHexString(rawHex);
            Log.v(TAG, " handleConfigCallback:  " + rawHex + "  " + config);
            if (config != null) {
                config.startsWith("@WLSRSS");
            }
            if (config != null && config.startsWith("@WLSQCS")) {
                BluetoothUtils.sendBatteryChargeStateInfo(mContext, !config.endsWith("0") ? 1 : 0);
            }
        }
    }

    private void handleConfigCallbackReturnHex(String rawHex) {

    }

    /**
     * Reads the header of a 5DCC packet as hex pairs after the prefix: packet count, packet index,
     * data length, then a 4-digit total length, with the data from offset 14. "5DCC02010A0014..."
     * gives count 2, index 1, length 10 and total 20.
     */
    public void sendScanResult(String rawHexString) {
        if (rawHexString == null || rawHexString.length() <= 18) {
            return;
        }

        if (rawHexString.startsWith("5DCC")) {
            int packetCount = Integer.parseInt(rawHexString.substring(4, 6), 16);
            int packetIndex = Integer.parseInt(rawHexString.substring(6, 8), 16);
            int dataLength = Integer.parseInt(rawHexString.substring(8, 10), 16);
            int totalLength = Integer.parseInt(rawHexString.substring(10, 14), 16);

            // A single packet whose data length equals the total holds the whole result and is
            // routed by its leading bytes. Any other single packet is dropped.
            if (packetCount == 1 && dataLength == totalLength) {
                String data = BluetoothUtils.subHexString(rawHexString, 14, 4);
                if (data == null) {
                    return;
                }
                if (data.startsWith("0200") && data.length() >= 16) {
                    String codeData = BluetoothUtils.subHexString(data, 12, 2);
                    // codeType comes from hex digits 10 and 11 of the data, and the code text from
                    // offset 12 onward via subHexString.
                    int codeType = Integer.parseInt(data.substring(10, 12), 16);

                    postData(codeData, codeType, rawHexString);

                } else if (data.startsWith("020130303030") && data.endsWith("063B03")) {
                    handleConfigCallback(BluetoothUtils.subHexString(data, 12, 6));
                } else if (data.startsWith("7E")) {
                    String realData = BluetoothUtils.subHexString(rawHexString, 48, 6);
                    postData(realData, 0, rawHexString);
                } else {
                    handleConfigCallbackReturnHex(data);
                }
            } else if (packetCount > 1) {
                // Index 0 restarts the joined copy kept for logging; later packets are appended to
                // it with a newline.
                if (packetIndex == 0) {
                    this.rawHexString = rawHexString;
                } else {
                    this.rawHexString = this.rawHexString + rawHexString + "\n";
                }
                // BluetoothUtils.appendHexString reassembles the packets across calls and returns
                // non-null once the result is complete. The code type it recorded is then used and
                // reset to 0 for the next result.
                String calculateData = BluetoothUtils.appendHexString(rawHexString, packetCount, packetIndex, dataLength, totalLength);
                if (calculateData != null) {
                    postData(calculateData, BluetoothUtils.currentPacketCodeType, this.rawHexString);
                    BluetoothUtils.currentPacketCodeType = 0;
                }
            }
        }
    }

}
