/*
 * Drives a UniReader connection to one Bluetooth reader and a repeating Bluetooth discovery that
 * collects candidate readers. openSession connects through connectEx with sppResponseListener,
 * which turns each reader event into a JESmartResponseListenerWrapper posted on handler, so
 * OnJESmartResponseListener methods run on the Looper thread that built this object. startScan
 * registers mReceiver and starts discovery. Found devices that pass chkDevice go into
 * mDeviceInfos, and every 3 seconds runStopScan hands that list to the scan listener and restarts
 * discovery, until the listener returns false or stopScan runs. initSetup must run before any
 * method that touches mJeSpp, since only it creates the reader.
 */
package kr.co.alletec.jesmart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.lang.reflect.Method;
import java.util.ArrayList;

import kr.co.syterex.unireader.OnUniReaderResponseListener;
import kr.co.syterex.unireader.UniReader;

public class JESmart {
	/**
	 * new Handler() needs a Looper on the constructing thread and throws without one; every
	 * session callback is delivered on that thread.
	 */
	private Handler handler = new Handler();
	public Context mContext = null;
	private Context scanContext;
	public OnJESmartResponseListener mCmdResponseListener = null;
	public JESmartInfo mJESmartInfo = null;
	public UniReader mJeSpp = null;
	/**
	 * Current scan results, shared by mReceiver, runStopScan and stopScan; cleared at the start of
	 * each 3-second cycle and by stopScan.
	 */
	private ArrayList<JESmartInfo> mDeviceInfos = new ArrayList<JESmartInfo>();

	private static JESmart	mJESmart = null;

	/**
	 * Leaves mJeSpp null, so initSetup must be called before setContext, isConnected or
	 * openSession.
	 */
	public JESmart() {}
	public JESmart(Context mContext) {
		initSetup(mContext);
	}

	/**
	 * The first call creates the instance and its UniReader; later calls keep that UniReader and
	 * only swap the Context it uses.
	 */
	public static JESmart shared(Context mContext) {
		if (mJESmart == null) {
			mJESmart = new JESmart();
			mJESmart.initSetup(mContext);
		} else {
			mJESmart.setContext(mContext);
		}

		return mJESmart;
	}

	public void setContext(Context mContext) {
		this.mContext = mContext;

		mJeSpp.setContext(this.mContext);
	}

	public boolean isConnected() {
		return mJeSpp.isConnected();
	}
	
	public void setCmdListener(OnJESmartResponseListener mCmdResponseListener) {
		this.mCmdResponseListener = mCmdResponseListener;
	}
	
	/**
	 * The info is stored before the null check, so passing null also clears it, and closeSession
	 * then skips mJeSpp.closeSession.
	 */
	public void openSession(JESmartInfo mJESmartInfo, OnJESmartResponseListener mCmdResponseListener) {
		this.mJESmartInfo = mJESmartInfo;
		if (this.mJESmartInfo == null) {
			return;
		}

		try {
			// An existing connection is neither reused nor replaced: onFail is posted with code 0
			// and no connect attempt is made.
			if (mJeSpp.isConnected()) {
				JESmartResponseListenerWrapper runable;

				if (mCmdResponseListener != null) {
					runable = new JESmartResponseListenerWrapper(
							JESmartResponseListenerWrapper.CMDSTATE.CMD_STATE_FAIL,
							this.mJESmartInfo, 0,
							this.mCmdResponseListener
							);
					if (handler != null) {
						handler.post(runable);
					}
				}

				return;
			}

			mJeSpp.setCharset("utf-8");

			// The new listener is stored only on this path, just before connectEx, so the events
			// sppResponseListener posts for this connection go to it.
			this.mCmdResponseListener = mCmdResponseListener;

			mJeSpp.connectEx(mJESmartInfo.device, sppResponseListener);
		} catch (Exception e) {}
	}

	public void closeSession() {
		// Stopping the scan first also unregisters the discovery receiver from the scan's Context.
		stopScan();
		try {
			// The reader is closed only after openSession has stored device info; any exception
			// from it is ignored.
			if (mJESmartInfo != null) {
				mJeSpp.closeSession();
			}
		} catch (Exception ee) {
		}
	}
	
	public void closeSession(Context mContext) {
		// Unlike closeSession(), this unregisters the receiver from the given Context, which has
		// to be the one startScan used or the unregister fails silently.
		stopScan(mContext);
		try {
			if (mJESmartInfo != null) {
				mJeSpp.closeSession();
			}
		} catch (Exception ee) {
		}
	}
	
	/**
	 * Each call replaces mJeSpp with a new UniReader bound to the given Context.
	 */
	public void initSetup(Context mContext) {
		this.mContext = mContext;
		mJeSpp = new UniReader();
		mJeSpp.setContext(mContext);
	}
	
	/**
	 * Each handled event posts a wrapper carrying mJESmartInfo as it is at that moment;
	 * memory-full, low-battery, reset, NG and OK events are ignored.
	 */
	OnUniReaderResponseListener sppResponseListener = new OnUniReaderResponseListener() {
		
		@Override
		public void uniReaderMemoryFull(String barcode) {

		}

		@Override
		public void uniReaderLowBattery() {
			
		}

		@Override
		public void uniReaderDidPairing() {
			JESmartResponseListenerWrapper runable;

			if (mCmdResponseListener != null) {
				runable = new JESmartResponseListenerWrapper(
						JESmartResponseListenerWrapper.CMDSTATE.CMD_STATE_PAIRING,
						mJESmartInfo, 0,
						mCmdResponseListener
						);
				handler.post(runable);
			}
		}

		@Override
		public void uniReaderDidPaired() {
			JESmartResponseListenerWrapper runable;
			
			if (mCmdResponseListener != null) {
				runable = new JESmartResponseListenerWrapper(
						JESmartResponseListenerWrapper.CMDSTATE.CMD_STATE_PAIRED,
						mJESmartInfo, 0,
						mCmdResponseListener
						);
				handler.post(runable);
			}
		}

		@Override
		public void uniReaderDidDisconnect() {
			JESmartResponseListenerWrapper runable;

			if (mCmdResponseListener != null) {
				runable = new JESmartResponseListenerWrapper(
						JESmartResponseListenerWrapper.CMDSTATE.CMD_STATE_DISCONNECT,
						mJESmartInfo, 0,
						mCmdResponseListener
						);
				handler.post(runable);
			}
		}

		@Override
		public void uniReaderDidConnetReset() {
			
		}

		@Override
		public void uniReaderDidConnecting() {
			JESmartResponseListenerWrapper runable;

			if (mCmdResponseListener != null) {
				runable = new JESmartResponseListenerWrapper(
						JESmartResponseListenerWrapper.CMDSTATE.CMD_STATE_CONNECTION,
						mJESmartInfo, 0,
						mCmdResponseListener
						);
				handler.post(runable);
			}
		}

		@Override
		public void uniReaderDidConnect() {
			JESmartResponseListenerWrapper runable;

			if (mCmdResponseListener != null) {
				runable = new JESmartResponseListenerWrapper(
						JESmartResponseListenerWrapper.CMDSTATE.CMD_STATE_CONNECTED,
						mJESmartInfo, 0,
						mCmdResponseListener
						);
				handler.post(runable);
			}
		}
		
		// NG 처리
		@Override
		public void uniReaderDataReceivedNG() {

		}

		// OK 처리
		@Override
		public void uniReaderDataReceivedOK() {

		}
		
		// 실패
		@Override
		public void uniReaderDataReceivedFaired() {
			// Code 1 marks a failed data receive, distinct from the 0 that openSession reports for
			// an existing connection.
			JESmartResponseListenerWrapper runable;

			if (mCmdResponseListener != null) {
				runable = new JESmartResponseListenerWrapper(
						JESmartResponseListenerWrapper.CMDSTATE.CMD_STATE_FAIL,
						mJESmartInfo, 1,
						mCmdResponseListener
						);
				handler.post(runable);
			}
		}
		
		// 데이터 수신
		@Override
		public void uniReaderDataReceived(Object data) {
			// The payload from UniReader is passed through unchanged and reaches onResponse.
			JESmartResponseListenerWrapper runable;
			
			if (mCmdResponseListener != null) {
				runable = new JESmartResponseListenerWrapper(
						JESmartResponseListenerWrapper.CMDSTATE.CMD_STATE_SUCCESS,
						mJESmartInfo, data,
						mCmdResponseListener
						);
				handler.post(runable);
			}
		}
	};
	
	//-------------------------------------------------------------------------------
	// 디바이스 검색
	private Handler scanHandler = new Handler();
	private OnJESmartScanResponseListener scanListener = null;

	/**
	 * Set by stopScan so that a runStopScan already queued does nothing; startScan clears it
	 * unless it returns early on a disabled adapter.
	 */
	private boolean	isScanStop = false;

	/**
	 * One step of the scan cycle: report the list, then, if the listener agrees, clear it, restart
	 * discovery and schedule this step again.
	 */
	private Runnable runStopScan = new Runnable() {

		@Override
		public void run() {
			if (isScanStop) {
				return;
			}

			// With no listener, check stays true and the cycle runs on until stopScan.
			boolean	check = true;
			synchronized (mDeviceInfos) {
				if (scanListener != null) {
					check = scanListener.onScan(mDeviceInfos);
				}
			}
			
			// When onScan returns false the list is kept and nothing is rescheduled, which ends
			// the cycle while the receiver stays registered.
			if (check) {
				mDeviceInfos.clear();

				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if(mBluetoothAdapter != null){
					if(mBluetoothAdapter.isEnabled()) {

						try {
							// An in-progress discovery is cancelled first so that startDiscovery
							// begins a new one for this cycle.
							if (mBluetoothAdapter.isDiscovering()) {
								mBluetoothAdapter.cancelDiscovery();
							}
						} catch (Exception e) {}

						try {
							mBluetoothAdapter.startDiscovery();
						} catch (Exception e) {}
					}
				}

				scanHandler.postDelayed(runStopScan, 3000);
			}
		}
	};
	
	public synchronized void startScan(OnJESmartScanResponseListener listener) {
		startScan(mContext, listener);
	}
	
	/**
	 * The same receiver is registered for both actions, so one unregisterReceiver in stopScan
	 * removes both.
	 */
	public synchronized void startScan(Context mContext, OnJESmartScanResponseListener listener) {
		scanListener = listener;
		scanContext = mContext;

		//BluetoothDevice.ACTION_FOUND 액션이 발생할때마다 호출 된다.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		mContext.registerReceiver(mReceiver, filter);

		// 블루투스장치 검색이 완료 되었을때
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		mContext.registerReceiver(mReceiver, filter);

		BluetoothAdapter  mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBluetoothAdapter != null){
			// A disabled adapter returns here with the receiver registered but no cycle scheduled;
			// a missing adapter skips discovery yet still schedules the cycle.
			if(mBluetoothAdapter.isEnabled() == false){
				return;
			}

			try {
				if(mBluetoothAdapter.isDiscovering()){
					mBluetoothAdapter.cancelDiscovery();
				}
				mBluetoothAdapter.startDiscovery();
			} catch (Exception e) {}
		}

		isScanStop = false;

		// The first report arrives 3000 ms after starting; each later one is rescheduled by
		// runStopScan.
		scanHandler.postDelayed(runStopScan, 3000);
	}

	public synchronized void stopScan() {
		// the Context the scan registered on
		stopScan(scanContext != null ? scanContext : mContext);
	}

	/**
	 * unregisterReceiver throws when the receiver is not registered on this Context, and the catch
	 * absorbs that, so a repeated stopScan does nothing there.
	 */
	public synchronized void stopScan(Context mContext) {
		isScanStop = true;

		try {
			scanHandler.removeCallbacks(runStopScan);
		} catch (Exception ee) {
		}

		try {
			mContext.unregisterReceiver(mReceiver);
		} catch (Exception ee) {
		}

		BluetoothAdapter  mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A missing or disabled adapter returns before the list is cleared, so earlier results
		// stay in mDeviceInfos.
		if(mBluetoothAdapter == null || mBluetoothAdapter.isEnabled() == false){
			return;
		}

		try {
			if(mBluetoothAdapter.isDiscovering()){
				mBluetoothAdapter.cancelDiscovery();
			}
		} catch (Exception e) {}

		mDeviceInfos.clear();
	}

	// true 이면 목록에 추가하지 않는다.
	private boolean chkDevice(JESmartInfo mInfo) {
		// The name must be SP or UR followed by four digits, with any characters after the sixth
		// ignored: SP needs 2100 or more and UR needs 6000 or more. For example SP2050 and UR5999
		// are skipped, SP2100 and UR6000X are kept, and AB1234 is skipped.
		try {
			if (mInfo.NAME.substring(0, 2).equals("SP") == true) { // SPP 구형
				if(Integer.parseInt(mInfo.NAME.substring(2, 6)) < 2100) { // 시리얼 넘버가 2100 미만 이면 걸러 버린다.
					return true;
				}
			} else if (mInfo.NAME.substring(0, 2).equals("UR") == false // SP, UR 이외는 걸러 버린다.
					|| Integer.parseInt(mInfo.NAME.substring(2, 6)) < 6000) { // SPP & BLE 신형, 시리얼 넘버가 6000 미만 이면 걸러 버린다.
				return true;
			}
		} catch (Exception e) {
			return true; // a name without a readable serial is not a reader
		}

		// A device already listed with the same trimmed MAC address is skipped, so repeated
		// ACTION_FOUND broadcasts for one device add it only once.
		if (mDeviceInfos != null) {
			for (int i = 0; i < mDeviceInfos.size(); i++) {
				if (mDeviceInfos.get(i).MACADDRESS.trim().equals(mInfo.MACADDRESS.trim())) {
					return true;
				}
			}
		} else {
			mDeviceInfos = new ArrayList<JESmartInfo>();
		}

		return false;
	}

	//BroadcastReceiver 검색된 디바이스를 착수하는 메소드
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context mContext, Intent mIntent) {
			//Broadcast Action: 검색된 새로운 장치를 찾았다는 이벤트 명령이 명시됨
			String action = mIntent.getAction();
			if (action == null) {
				return;
			}

			//브로드캐스트로 받은 인탠트에 BluetoothDevice객체 얻기
			if(BluetoothDevice.ACTION_FOUND.equals(action)){
				final BluetoothDevice mDev = mIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if(mDev == null) {
					return;
				}

				// Devices that report no name are dropped before filtering, because chkDevice
				// reads characters from the name.
				if (mDev.getName() != null) {
					JESmartInfo mInfo = new JESmartInfo();

					mInfo.device = mDev;
					mInfo.MACADDRESS = mDev.getAddress();
					mInfo.NAME = mDev.getName();

					if (mDev.getBondState() == BluetoothDevice.BOND_BONDED) {
						mInfo.isBonded = true;
					} else {
						mInfo.isBonded = false;
					}

					// ISBLE stays false for dual-mode or unknown types; only the pure LE type sets
					// it.
					if (chkDevice(mInfo) == false) {
						int DeviceType = getDeviceType(mDev);

						if(DeviceType == BluetoothDevice.DEVICE_TYPE_CLASSIC){
							mInfo.ISBLE = false; 
						} else if(DeviceType == BluetoothDevice.DEVICE_TYPE_LE){
							mInfo.ISBLE = true; 
						}

						mDeviceInfos.add(mInfo);
					}
					// The listener gets the full current list for every named device found, even
					// one just filtered out, and its return value is ignored here.
					synchronized (mDeviceInfos) {
						if (scanListener != null) {
							scanListener.onScan(mDeviceInfos);
						}
					}
				}
			}
			// 블루투스장치 검색이 완료 되었을때
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

			}
		};
	};

	/**
	 * getType is looked up by reflection, and any failure, such as the method being absent, falls
	 * back to the classic type so that ISBLE stays false.
	 */
	private int getDeviceType(BluetoothDevice mDev) {
		int value = BluetoothDevice.DEVICE_TYPE_CLASSIC;
		try {
			Method method = BluetoothDevice.class.getMethod("getType", new Class[]{});

			value = (Integer) method.invoke(mDev, new Object[]{});
		} catch (Exception e) {
			value = BluetoothDevice.DEVICE_TYPE_CLASSIC;
		}
		return value;
	}
}
