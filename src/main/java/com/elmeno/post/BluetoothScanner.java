/*
 * Pairs an Android phone with a badge scanner over Bluetooth and relays the scanner's traffic to
 * the app. startScannerConnect starts an LE scan and classic discovery and returns a bitmap
 * encoding a setup command built from the string BluetoothUtils.getMac() gives. When an
 * advertisement carries that same value as 12 ASCII bytes, the device is unpaired if already
 * bonded, its address is saved, and createBond is called. BleStatusChangeReceiver follows bond
 * events for that saved address and reports DEVICE_BONDED. startService binds BluetoothLeService;
 * once bound with a saved address it connects and registers mGattUpdateReceiver, which forwards
 * each service event to ScannerListener and as an app broadcast, while command methods pass
 * through the bound service and do nothing when it is unbound.
 */
package com.elmeno.post;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.SystemClock;

import com.elmeno.badgeservice.BmpData;
import com.elmeno.badgeservice.BmpUtils;
import com.elmeno.ble.BleUpdate;
import com.elmeno.ble.BluetoothLeService;
import com.elmeno.ble.BluetoothUtils;
import com.elmeno.ble.HidConncetUtil;
import com.elmeno.ble.LogUtil;
import com.elmeno.ble.NlsBleManager;
import com.elmeno.ble.NlsBleDeviceInfo;
import com.elmeno.ble.ScannerListener;
import com.elmeno.ble.StrUtil;
import com.elmeno.ble.ThreadPool;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

public class BluetoothScanner {
	private BluetoothManager	bluetoothManager	= null;

	private BluetoothAdapter	bluetoothAdapter	= null;
	private BleStatusChangeReceiver	mReceiver	= null;
	private String TAG="BluetoothScanner";

	/**
	 * Armed when a scan match starts bonding; a later BOND_NONE for the followed device consumes
	 * it and retries createBond, so a failed bond is retried at most once per match.
	 */
	volatile boolean canBond=false;
	/**
	 * Volatile because it is written by scan-executor tasks and reset by startScannerConnect on
	 * the caller's thread.
	 */
	private volatile boolean matched;
	/**
	 * Holds the value last read from BluetoothUtils.getMac() in startScannerConnect; while it is
	 * still empty, no 12-character serial can equal it, so no advertisement matches.
	 */
	private String mac="";
	private IntentFilter filter=null;
	/**
	 * Set true by unboundBoundedBadge when it removes a bond.
	 */
	boolean unbond=false;
    public  final static String ACTION_UPDATE_STARTING = "ACTION_UPDATE_STARTING";
	public  final static String ACTION_UPDATE_COMPLETED = "ACTION_UPDATE_COMPLETED";
	public  final static String ACTION_UPDATE_ABORTED = "ACTION_UPDATE_ABORTED";
	public  final static String ACTION_UPDATE_PROGRESSCHANGED = "ACTION_UPDATE_PROGRESSCHANGED";
	public  final static String ACTION_UPDATE_ERROR = "ACTION_UPDATE_ERROR";
	public final static  String ACTION_UPDATE_RESULT = "ACTION_UPDATE_RESULT";

	public final static String DEVICE_BONDED="DEVICE_BONDED";
	public final static String SCAN_DATA="SCAN_DATA";
	public final static String BEEP_ON="BEEP_ON";
	public final static String BatteryLevel="BatteryLevel";
	public final  static  String SERVICE_STATE="SERVICE_STATE";
	public final static String GET_VERSION="GET_VERSION";
	public final static String SET_XML_END="SET_XML_END";

	public static String deviceBonded="com.elmeno.ble.bonded";
	public static String deviceBonding="com.elmeno.ble.bonding" ;
	public static String deviceBondnone="com.elmeno.ble.bondnone";
	public static String deviceConnected="com.elmeno.ble.connected";
	public static String deviceDisconnected="com.elmeno.ble.disconnected";

	private BluetoothLeService mBluetoothLeService   = null;
	private boolean mConnected = false;
	private ScannerListener mScannerListener;
	/**
	 * Static, so every instance shares it; set from the saved address in init and from the newly
	 * bonded device, and read when the service connects.
	 */
	private static  String mDeviceAddress;
	private static SharedPreferences sharedPreferences;
	private static SharedPreferences.Editor editor;
	private Context mContext;
	private HidConncetUtil mHidConncetUtil;

	/**
	 * Each LE result is handed to the scan executor, so the parsing and the sleeps in
	 * dealLeScanResult run off the callback thread.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
			ThreadPool.getInstance().getLeScanExecutor().execute(new Runnable() {
				@Override
				public void run() {
					dealLeScanResult(scanRecord,device);
				}
			});
		}

	};

	/**
	 * Registration happens once per instance, here, and failure is only printed, which leaves bond
	 * events unobserved for this instance.
	 */
	public BluetoothScanner(Context context,ScannerListener scannerListener){
		this.mContext=context;
		this.mScannerListener=scannerListener;

		bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

		//获取蓝牙适配器
		bluetoothAdapter = bluetoothManager.getAdapter();

		// HidConncetUtil exists only on API 25 and below; elsewhere it stays null and the bonded
		// branch skips the HID connect.
		if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.N_MR1){
			mHidConncetUtil = new HidConncetUtil(context);
		}

		//注册订阅广播
		if(mReceiver==null) {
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

	/**
	 * Always returns true, even when binding failed inside init.
	 */
	public boolean startService(){

		init();
		return true;
	}

	/**
	 * Wraps the device in NlsBleDeviceInfo so app components can follow bond changes without the
	 * platform broadcast.
	 */
	private void sendBondStateChangedBroadcast(Context context, BluetoothDevice device){
		if(context == null || device == null){
			LogUtil.e("sendBondStateChangedBroadcast fail! param error");
			return;
		}
		LogUtil.i("sendBondStateChangedBroadcast deviceName = " + device.getName());
		Intent intent = new Intent(NlsBleManager.ACTION_BOND_STATE_CHANGED);
		intent.putExtra(NlsBleManager.EXTRA_DEVICE_INFO, new NlsBleDeviceInfo(device));
		context.sendBroadcast(intent);
	}
	/**
	 * commit writes the address synchronously; with a null context nothing is persisted, but the
	 * service's static address is still set.
	 */
	public  static void setConnectedmac(String mac,Context context){
		if (context != null) {
			sharedPreferences = context.getSharedPreferences("elmeno", Context.MODE_PRIVATE);
			editor = sharedPreferences.edit();
			editor.putString("mac", mac);
			editor.commit();
		}
		BluetoothLeService.connectedmac=mac;
	}

	/**
	 * Call only after startService, since unbindService is not guarded here;
	 * BleStatusChangeReceiver stays registered.
	 */
	public boolean stopService(){
		mContext.unbindService(mServiceConnection);
		try {
			mContext.unregisterReceiver(mGattUpdateReceiver);
		} catch (IllegalArgumentException e) {
			// registered only when a saved badge was connected
			e.printStackTrace();
		}
		return true;
	}
	/**
	 * Finds the last position where byte 0xFF is followed by 0x00 and reads the 12 bytes after it
	 * as ASCII, e.g. a pair at i=5 gives index 7 and a serial from bytes 7 to 18. Any exception
	 * during parsing or bonding is caught and printed.
	 */
	private void dealLeScanResult( byte[] scanRecord,BluetoothDevice device){
		try {
			int index = 0;
			for (int i = 0; i < scanRecord.length; i++) {
				if (StrUtil.byteToInt(scanRecord[i]) == 0xff && StrUtil.byteToInt(scanRecord[i + 1]) == 0) {
					index = i + 2;
				}
			}
			if (index > 0) {
				String sn = "";
				for (int i = index; i < index + 12; i++) {
					sn = sn + StrUtil.byteAsciiToChar(StrUtil.byteToInt(scanRecord[i]));
				}

				LogUtil.d("ble=" + sn );
				// Advertisements still queued after the match are not bonded again.
				if (!matched && sn.equals(mac.replaceAll(":", ""))) {
					matched = true;
					LogUtil.d("找到设备");
					// Scanning stops at the first match, so no new results are queued for this
					// session.
					bluetoothAdapter.stopLeScan(mLeScanCallback);
					canBond = true;

					// An old bond with the same address is removed first, with 500 ms after each
					// removal, then 1500 ms more before bonding.
					for (BluetoothDevice bond : bluetoothAdapter.getBondedDevices()) {
						LogUtil.d("bonded device = " + bond.getAddress());
						if (device.getAddress() != null && device.getAddress().equals(bond.getAddress())) {
							LogUtil.d("解除配对");
							BluetoothUtils.unpairDevice(bond);
							Thread.sleep(500);
						}
					}
					SystemClock.sleep(1500);

					if (device != null) {

						// Must precede createBond: the bond receiver drops events for any address
						// other than the saved one.
						BluetoothLeService.setConnectedmac(device.getAddress(), mContext);

						device.createBond();
					}

				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Builds a filter of the five static bond and connection action strings; nothing shown here
	 * registers it.
	 */
	public IntentFilter bleIntentFilter() {
		IntentFilter  filter = new IntentFilter();
		filter.addAction(deviceBonded);
		filter.addAction(deviceBonding);
		filter.addAction(deviceBondnone);
		filter.addAction(deviceConnected);
		filter.addAction(deviceDisconnected);
		return filter;
	}


	/**
	 * Removes the first bonded device that is LE-only and whose major class is peripheral or
	 * uncategorized; called only on API 27 and API 22.
	 */
	private void unboundBoundedBadge() {
		LogUtil.d(TAG, "unboundBoundedBadge2");
		if (bluetoothAdapter != null) {
			Iterator<BluetoothDevice> iterator = bluetoothAdapter.getBondedDevices().iterator();

			// only the first matching badge is unbound
			while (iterator.hasNext()) {
				BluetoothDevice device = iterator.next();
				if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
					if (device.getBluetoothClass().getMajorDeviceClass()==BluetoothClass.Device.Major.PERIPHERAL || device.getBluetoothClass().getMajorDeviceClass()==BluetoothClass.Device.Major.UNCATEGORIZED  ) {
						LogUtil.d(TAG, "Unbound [ " + device.getName() + " " + device.getAddress() + " ]");
						BluetoothUtils.unboundDevice(device);
						unbond = true;
						return;
					}
				}
			}
		}

	}

	/**
	 * Follows bond state only for the device whose address was saved before bonding; ACL events
	 * are only logged.
	 */
	private class BleStatusChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.d("onReceive" + intent.getAction());
			try {
				BluetoothDevice getDevice = null;
				// getDevice stays null when the extra is missing or not a BluetoothDevice; the
				// steps below that use it check for null.
				Parcelable parcelableExtra = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (null != parcelableExtra && parcelableExtra instanceof BluetoothDevice) {
					getDevice = (BluetoothDevice) parcelableExtra;
				}
				if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Only the badge being bonded, whose mac is saved before createBond, is followed.
					if (!device.getAddress().equals(BluetoothLeService.getConnectedmac(mContext))) {
						return;
					}
					int extraBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
					LogUtil.d("TAG41", "device.getBondState = " + device.getBondState() + ", extraBondState = " + extraBondState);
					// The live bond state picks the case; EXTRA_BOND_STATE is only logged.
					switch (device.getBondState()) {
						case BluetoothDevice.BOND_NONE:
							LogUtil.e(TAG, "取消配对");
							// One retry per match: canBond is cleared before the second
							// createBond, so a second BOND_NONE does not bond again.
							if (canBond) {
								canBond = false;
								if (getDevice != null) {

									getDevice.createBond();
								}
							}

							break;
						case BluetoothDevice.BOND_BONDING:
							//处于正在配对中的状态
							LogUtil.e(TAG, "配对中");
							break;
						case BluetoothDevice.BOND_BONDED:
							//处于配对成功状态
							LogUtil.e(TAG, "配对成功");

							// Also stops scanning when bonding began through connectBle rather
							// than a scan match.
							bluetoothAdapter.stopLeScan(mLeScanCallback);

							// Persists the address so init reconnects to this device on the next
							// start.
							setConnectedmac(device.getAddress(), mContext);

							BluetoothLeService.connectFromScan=true;

							if (mHidConncetUtil != null && getDevice != null) {

								if (getDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
									mHidConncetUtil.connect(getDevice);
								}
								// Runs only if the bond was lost between the event and this check;
								// the device is paired again through HID before connecting.
								if (getDevice.getBondState() ==  BluetoothDevice.BOND_NONE) {
									mHidConncetUtil.pair(getDevice);
									mHidConncetUtil.connect(getDevice);
								}
							}



							String deviceName = device.getName();
							String address = device.getAddress();
							LogUtil.d("getBonddevice.getAddress()=" + address);
							LogUtil.d("DEVICE_NAME=" + deviceName);
							// Saved in the shared static so a later service connection connects to
							// this device.
							mDeviceAddress=address;
							LogUtil.d("mDeviceAddress=" + mDeviceAddress);

							if(mScannerListener!=null) {
								mScannerListener.onScannerAction(DEVICE_BONDED, address);
							}

							break;
					}
					// Sent for every bond state of the followed device, including BONDING.
					sendBondStateChangedBroadcast(mContext, device);
				}
				if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
					LogUtil.e(TAG, "ACTION_ACL_DISCONNECTED");

				}
				if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
					//收到有设备已经连接的广播
					LogUtil.e(TAG, "ACTION_ACL_CONNECTED");

				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}

	}


	/**
	 * The binder is cast to BluetoothLeService.LocalBinder, so the service must run in this
	 * process; a failed initialize is only logged and the code goes on.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			LogUtil.d(TAG, "onServiceConnected");
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize(mContext)) {
				LogUtil.e(TAG, "Unable to initialize Bluetooth");

			}
			LogUtil.d(TAG, "mDeviceAddress=" + mDeviceAddress);
			LogUtil.d(TAG, "mBluetoothLeService="+mBluetoothLeService);
			LogUtil.d(TAG, "mDeviceAddress=" + mDeviceAddress);
			// Automatically connects to the device upon successful start-up initialization.
			if (mDeviceAddress!=null&&!mDeviceAddress.equals("")) {
				mBluetoothLeService.connect(mDeviceAddress);

				// From API 33 an explicit not-exported flag is required; older versions go through
				// ContextCompat with the same flag.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					mContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
				} else {
					ContextCompat.registerReceiver(mContext, mGattUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};
	/**
	 * Always returns 0; the reading arrives later as BATTERY_LEVEL_DATA and reaches the listener
	 * as BatteryLevel.
	 */
	public int getBatteryLevel() {

		try {
			LogUtil.d("mBluetoothLeService="+mBluetoothLeService);
			if (mBluetoothLeService!=null) {
				mBluetoothLeService.readBluetoothBattery();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * bindService is asynchronous, so on the first call the service is still null and connecting
	 * happens in onServiceConnected; the connect below runs only when an earlier bind already
	 * delivered the service. A null saved address throws after the bind, and the exception is
	 * printed.
	 */
	public BluetoothLeService init() {

		try {
			mDeviceAddress =BluetoothLeService.getConnectedmac(mContext);
			LogUtil.d("getConnectedmac="+mDeviceAddress);
			Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
			mContext. bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
			if (!mDeviceAddress.equals("")&&mBluetoothLeService!=null)
				mBluetoothLeService.connect(mDeviceAddress);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mBluetoothLeService;
	}


	/**
	 * Without a device in the intent, nothing is sent.
	 */
	private void sendConnectionStateChangedBroadcast(Context context, BluetoothDevice device,int connectionState){
		if(context == null || device == null){
			LogUtil.e("sendConnectionStateChangedBroadcast fail! param error");
			return;
		}
		LogUtil.i("sendConnectionStateChangedBroadcast deviceName = " + device.getName());
		Intent intent = new Intent(NlsBleManager.ACTION_CONNECTION_STATE_CHANGED);
		intent.putExtra(NlsBleManager.EXTRA_DEVICE_INFO,
				new NlsBleDeviceInfo(device, connectionState));
		context.sendBroadcast(intent);
	}
	/**
	 * Each branch notifies ScannerListener first and then sends the matching app broadcast;
	 * SCAN_DATA_HEX and ACTION_UPDATE_ERROR pass the filter but match no branch, so they are
	 * dropped.
	 */
	private  final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			BluetoothDevice mdevice = null;
			Parcelable parcelableExtra = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (null != parcelableExtra && parcelableExtra instanceof BluetoothDevice) {
				mdevice = (BluetoothDevice) parcelableExtra;
			}

			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				// SERVICE_STATE reports "1" when connected and "0" when disconnected.
				mConnected = true;
				//更新连接状态
				LogUtil.d(TAG, "ACTION_GATT_CONNECTED");
				String mac = intent.getStringExtra("mac");
				mBluetoothLeService.connect(mac);
				if(mScannerListener!=null) {
					mScannerListener.onScannerAction(SERVICE_STATE,"1");
				}
				sendConnectionStateChangedBroadcast(mContext, mdevice, NlsBleManager.CONNECTION_STATE_CONNECTED);

			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				mConnected = false;
				//更新连接状态
				LogUtil.d(TAG, "ACTION_GATT_DISCONNECTED");
				if(mScannerListener!=null) {
					mScannerListener.onScannerAction(SERVICE_STATE,"0");
				}
				sendConnectionStateChangedBroadcast(mContext, mdevice, NlsBleManager.CONNECTION_STATE_DISCONNECTED);
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				LogUtil.d("ACTION_GATT_SERVICES_DISCOVERED");


			} else if (BluetoothLeService.SCAN_DATA.equals(action)) {


				String msg=intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
				// A reply holding all three query tokens is the version answer; a reply with
				// "#BEEPON" is the beep event; any other text is forwarded as scan data.
				if (msg.contains("QRYFWV")&&msg.contains("QRYBFWBT")&&msg.contains("QRYPDN")) {
					// Removes "0000@QRYPDN" and ";QRYFWV" and turns ";QRYBFWBT" into "BT"; the
					// result is stored in version for getVersion.
					String v=msg.replaceAll("0000@QRYPDN","");
					v=v.replaceAll(";QRYFWV","");
					v=v.replaceAll(";QRYBFWBT","BT");
					version=v;
					if(mScannerListener!=null) {
						mScannerListener.onScannerAction(GET_VERSION,v)	;
					}
					sendExtraDataBroadcast(NlsBleManager.ACTION_GET_VERSION,v);
				}else if(msg.contains("#BEEPON")){
					if(mScannerListener!=null) {
						mScannerListener.onScannerAction(BEEP_ON,"")	;
					}
					sendExtraDataBroadcast(NlsBleManager.ACTION_BEEP_ON,"");
				}
				else{
					if(mScannerListener!=null) {
						mScannerListener.onScannerAction(SCAN_DATA,msg)	;
					}
					sendExtraDataBroadcast(NlsBleManager.ACTION_SCAN_DATA,msg);
				}


			} else if (BluetoothLeService.BATTERY_LEVEL_DATA.equals(action)) {
				String msg=intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
				LogUtil.d("电量：" +msg);
				if(mScannerListener!=null) {
					mScannerListener.onScannerAction(BatteryLevel,msg);
				}
				sendExtraDataBroadcast(NlsBleManager.ACTION_BATTERY_LEVEL,msg);
			}else if (BluetoothLeService.CPUOTA_PROGRESS.equals(action)) {
				String msg=intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
				if(mScannerListener!=null) {
					mScannerListener.onScannerAction(ACTION_UPDATE_PROGRESSCHANGED,msg);
				}
				sendExtraDataBroadcast(NlsBleManager.ACTION_UPDATE_PROGRESS_CHANGED,msg);
			}  else if(BluetoothLeService.CPUOTA_RESULT.equals(action)){
				String msg=intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
				if(mScannerListener!=null) {
					mScannerListener.onScannerAction(ACTION_UPDATE_RESULT,msg);
				}
			} else if (BluetoothLeService.SET_XML_END.equals(action)) {
				//设置配置文件结束,没有数据
				if(mScannerListener!=null) {
					mScannerListener.onScannerAction(SET_XML_END,null);
				}
				sendSetXmlEndBroadcast();
			} else if (BluetoothLeService.GET_XML.equals(action)) {
				String msg = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);


				//取到根目录
				try {
					LogUtil.d(Environment.getExternalStorageDirectory() + "/Download/" + "config.xml" );
					File file = new File(Environment.getExternalStorageDirectory()+"/Download/" + "config.xml");
					if(!file.exists()){
						file.createNewFile();
					}
					FileWriter writer = null;
					writer = new FileWriter(Environment.getExternalStorageDirectory()+"/Download/" + "config.xml" );

					writer.write(msg);
					writer.close();
					// 通知Java文件的改动
					Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/Download/" + "config.xml" ));
					// Asks the media scanner to index the new file so other apps can see it.
					Intent intent1 = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
					mContext .sendBroadcast(intent1); // 这个广播的目的就是更新图库
				} catch (IOException e) {
					e.printStackTrace();
				}


			} else if (BleUpdate.ACTION_UPDATE_STARTING.equals(action)) {
				if(mScannerListener!=null) {
					mScannerListener.onScannerAction(ACTION_UPDATE_STARTING,null);
				}
				// The four update events map to UPDATE_STATE values, except progress, which is
				// sent as a percent string from the "percent" extra, defaulting to 0.
				sendUpdateStateChangedBroadcast(NlsBleManager.UPDATE_STATE_UPDATING);

			} else if (BleUpdate.ACTION_UPDATE_COMPLETED.equals(action)) {
				if(mScannerListener!=null) {
					mScannerListener.onScannerAction(ACTION_UPDATE_COMPLETED,null);
				}
				sendUpdateStateChangedBroadcast(NlsBleManager.UPDATE_STATE_SUCCEED);

			} else if (BleUpdate.ACTION_UPDATE_ABORTED.equals(action)) {
				String extra = intent.getStringExtra("msg");
				if(mScannerListener!=null) {
					mScannerListener.onScannerAction(ACTION_UPDATE_ABORTED,extra);
				}
				sendUpdateStateChangedBroadcast(NlsBleManager.UPDATE_STATE_FAIL_ABORT);

			} else if (BleUpdate.ACTION_UPDATE_PROGRESSCHANGED.equals(action)) {
				String extra = String.valueOf(intent.getIntExtra("percent", 0));
				if(mScannerListener!=null) {
					mScannerListener.onScannerAction(ACTION_UPDATE_PROGRESSCHANGED,extra);
				}
				sendExtraDataBroadcast(NlsBleManager.ACTION_UPDATE_PROGRESS_CHANGED,extra);
			}
		}
	};
	private boolean getversion=false;
	/**
	 * Updated only by the SCAN_DATA version branch; starts empty.
	 */
	private String version="";
	/**
	 * Requests the version, then waits 300 ms and returns whatever version holds. The receiver
	 * that updates it runs on the main thread, so a reply can land during the wait only when this
	 * is called from another thread; otherwise the earlier value is returned.
	 */
	public String getVersion(){
		try {
			if (mBluetoothLeService != null) {
				mBluetoothLeService.getCPUandBLEVersion();
				getversion=true;
				Thread.sleep(300);
				LogUtil.d("版本="+version);
				return version;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;

	}
	/**
	 * Passes the timing values straight to the service; does nothing while unbound.
	 */
	public void beep(int onTime,int pause,int times){

		try {

			if (mBluetoothLeService != null) {
				mBluetoothLeService.beep(onTime,pause,times);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Resets matched before scanning so a new session can bond again. The scan starts before mac
	 * is read, so results that come in first are compared with the previous value. E.g.
	 * "01:23:45:67:89:AB" gives "0123456789AB|" plus four one-character random strings, and the
	 * scanner's advertisement must carry "0123456789AB" to match.
	 */
	public Bitmap startScannerConnect() {
		if(Build.VERSION.SDK_INT==Build.VERSION_CODES.O_MR1||Build.VERSION.SDK_INT==Build.VERSION_CODES.LOLLIPOP_MR1) {
			LogUtil.i(TAG, "unboundBoundedBadge1");
			unboundBoundedBadge();
		}
		if (mContext != null) {
			matched = false;
			// 判断当前蓝牙是否启动
			if(bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
				boolean enabled = bluetoothAdapter.enable();
				LogUtil.i(TAG, "bluetoothAdapter.enable=" + enabled);
				// Polls every 100 ms, with no time limit, only when enable() accepted the request;
				// if it refused, scanning is started anyway.
				while(enabled && !bluetoothAdapter.isEnabled()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				bluetoothAdapter.startLeScan(mLeScanCallback);
				bluetoothAdapter.startDiscovery();
			}else{
				bluetoothAdapter.startLeScan(mLeScanCallback);
				bluetoothAdapter.startDiscovery();

			}
		}
        mac =BluetoothUtils.getMac();
		String str=mac.replaceAll(":","")+ "|" + BluetoothUtils.getStringRandom(1) + BluetoothUtils.getStringRandom(1) + BluetoothUtils.getStringRandom(1) + BluetoothUtils.getStringRandom(1);
		String dataBuffer = "@SETUPE1;WLSSBI" + str;
		// The command string is rendered to an RGB buffer and turned into a Bitmap for the caller.
		BmpData dmbmp = BluetoothUtils.getDMBMP(dataBuffer);
		Bitmap mBitmap = BmpUtils.rgb2Bitmap(dmbmp.bmp, dmbmp.width, dmbmp.height);

		return mBitmap;
	}

	/**
	 * Stops only the LE scan; discovery started by startDiscovery is not cancelled here.
	 */
	public boolean stopScannerConnect(){
		bluetoothAdapter.stopLeScan(mLeScanCallback);
		return true;
	}
	/**
	 * True means only that the path was handed to the service; progress and outcome arrive through
	 * the update broadcasts.
	 */
	public boolean startFirmwareUpgrade(String path){

		try {
			LogUtil.d("mBluetoothLeService="+mBluetoothLeService);
			if (mBluetoothLeService != null) {
				mBluetoothLeService.startUpgrade(path);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
}

	/**
	 * Accepts only paths ending in ".xml" (case-sensitive); completion is reported by SET_XML_END.
	 */
	public boolean UpgradeConfig(String path){
		if (path.endsWith(".xml")) {
			try {
				if (mBluetoothLeService != null) {
					mBluetoothLeService.setXML( path);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Returns the write result as "TRUE" or "FALSE"; "FALSE" also covers an unbound service or an
	 * exception.
	 */
	public String transCommand(String data){

		try {
			if (mBluetoothLeService != null) {
				boolean result=mBluetoothLeService.writeBluetoothData(data);
				if(result) {
					return "TRUE";
				}else{
					return "FALSE";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "FALSE";
	}


	/**
	 * Lists every service and update action that mGattUpdateReceiver listens for, including two it
	 * ignores.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.SCAN_DATA);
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

	public BluetoothLeService getBluetoothLeService(){
		return mBluetoothLeService;
	}

	/**
	 * A null payload is skipped; the beep event sends "" so that it still goes out.
	 */
	private void sendExtraDataBroadcast(String action, String data){
		if(mContext == null || data == null){
			LogUtil.e("sendExtraDataBroadcast fail! param error");
			return;
		}
		LogUtil.i("sendExtraDataBroadcast action = " + action + ",data = " + data);
		Intent intent = new Intent(action);
		intent.putExtra(NlsBleManager.EXTRA_DATA, data);
		mContext.sendBroadcast(intent);
	}


	private void sendUpdateStateChangedBroadcast(int state){
		if(mContext == null ){
			LogUtil.e("sendUpdateStateChangedBroadcast fail! param error");
			return;
		}
		LogUtil.i("sendUpdateStateChangedBroadcast state = " + state);
		Intent intent = new Intent(NlsBleManager.ACTION_UPDATE_STATE_CHANGED);
		intent.putExtra(NlsBleManager.EXTRA_STATE, state);
		mContext.sendBroadcast(intent);
	}

	private void sendSetXmlEndBroadcast(){
		if(mContext == null ){
			LogUtil.e("sendSetXmlEndBroadcast fail! param error");
			return;
		}
		LogUtil.i("sendSetXmlEndBroadcast");
		Intent intent = new Intent(NlsBleManager.ACTION_SET_XML_END);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Function： 根据蓝牙地址连接蓝牙
	 * @param bdAddress 要连接蓝牙的蓝牙地址
	 * @return 是否成功
	 */
	public boolean connectBle(final String bdAddress) {
		// checkBluetoothAddress requires the uppercase colon-separated form; true means only that
		// bonding was queued on the default executor.
		if(bluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(bdAddress)){
			LogUtil.d(TAG, "connectBle fail! param not valid");
			return false;
		}

		ThreadPool.getInstance().getDefaultExecutor().execute(new Runnable() {
			@Override
			public void run() {
				syncConnectBle(bdAddress);
			}
		});
		return true;
	}

	/**
	 * Same unpair-then-bond order as a scan match, but with 500 ms after each removal and no extra
	 * wait; the address is saved before createBond so the bond receiver follows this device.
	 */
	private void syncConnectBle(String bdAddress){
		for (BluetoothDevice bond : bluetoothAdapter.getBondedDevices()) {
			LogUtil.d("bonded device = " + bond.getAddress());
			if(bdAddress.equals(bond.getAddress())){
				LogUtil.d("开始解除之前的配对");
				BluetoothUtils.unpairDevice(bond);
				SystemClock.sleep(500);
			}
		}
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(bdAddress);
		if (device != null) {
			BluetoothLeService.setConnectedmac(bdAddress, mContext);
			boolean ret = device.createBond();
			LogUtil.i(TAG, "connectBle createBond ret = " + ret);
		}
	}

}
