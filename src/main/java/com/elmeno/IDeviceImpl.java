/*
 * Adapts the IDevice interface onto BluetoothLeService. init registers a broadcast receiver on the
 * application context, and connect binds to the service or reuses it if it is already running; the
 * ServiceConnection then asks the service to connect to the address held in its connectedmac. The
 * bound service lives in a static field, so the static battery receiver and every instance share
 * it. sendAndReceive forwards bytes through the service and passes a cut-out part of the hex reply
 * to the callback, while unpairDevice, disconnect and release tear the link down. init must run
 * before connect, because binding and the running-service check both use mContext.
 */
package com.elmeno;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.elmeno.ble.BluetoothLeService;
import com.elmeno.ble.BluetoothUtils;
import com.elmeno.ble.LogUtil;
import com.sf.wear.device.IDevice;

public class IDeviceImpl implements IDevice {



    private static  String TAG = IDeviceImpl.class.getSimpleName();
    private String mDeviceAddress;
    /**
     * Public and static, so it is shared by all instances. It is set true only by connect and
     * false only by release, and isConnected returns it as is.
     */
    public static boolean connected = false;

    private Context mContext;
    private String tag = "";
    private BluetoothDevice mBluetoothDevice;
    /**
     * Static so QueryBatteryBroacat, a static nested class, can reach it. It is set in
     * onServiceConnected and nulled in onServiceDisconnected.
     */
    private static BluetoothLeService mBluetoothLeService;
    private IDevice.ConnectListener mConnectListener;
    /**
     * Non-null means init has registered the receiver; release unregisters it and clears this
     * field.
     */
    private QueryBatteryBroacat queryReceiver;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            LogUtil.d(TAG,"onServiceConnected");
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // A failed initialize is reported to the listener with code -1 and logged.
            if (!mBluetoothLeService.initialize(mContext)) {
                if (mConnectListener != null) {
                    mConnectListener.onError(-1, "Unable to initialize BluetoothService");
                }
                LogUtil.e(TAG, "Unable to initialize Bluetooth");
            }
            if (mBluetoothLeService != null) {
                // The address comes from the service's static connectedmac, not from the
                // BluetoothDevice passed to connect.
                mDeviceAddress = BluetoothLeService.connectedmac;
                LogUtil.d(TAG,"mDeviceAddress="+mDeviceAddress);
                mBluetoothLeService.connect(mDeviceAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogUtil.d(TAG,"onServiceDisconnected");
            // onDisconnect needs both a listener and a device from an earlier connect call.
            if (mConnectListener != null&&mBluetoothDevice!=null) {
                mConnectListener.onDisconnect(mBluetoothDevice);
            }


            // Once this is null, findDevice, sendAndReceive and the battery receiver skip the
            // service.
            mBluetoothLeService = null;
        }
    };

    @Override
    public void init(Context context) {
        LogUtil.d(TAG, "IDeviceImpl init");
        // The application context is kept instead of the caller's, so the receiver and the binding
        // are not tied to an activity. A null context leaves mContext null and registers nothing.
        mContext=context!=null?context.getApplicationContext():null;

        if (context == null || mContext==null) {
            return;
        }

        // One receiver per instance, unregistered in release().
        if (queryReceiver != null) {
            return;
        }
        queryReceiver = new QueryBatteryBroacat();
        IntentFilter queryFilter = new IntentFilter();
        queryFilter.addAction("sf.action.BLUETOOTH_QUERY_BATTERY");
        mContext.registerReceiver(queryReceiver, queryFilter);



    }
    public void unpairDevice()
    {
        try {
            if(mBluetoothLeService!=null) {
                // The service is flagged for an active disconnect before unpairing and before
                // disconnect is called.
                mBluetoothLeService.setActiveDisconnect(true);
            }
            BluetoothUtils.unpairDevice(mBluetoothDevice);
            if(mBluetoothLeService!=null) {
                mBluetoothLeService.disconnect();
            }

        } catch (Exception e) {
            // Any exception from unpairing or disconnecting is only printed, so the method never
            // throws.
            e.printStackTrace();
        }


    }
    @Override
    public void release() {
        LogUtil.d(TAG, "IDeviceImpl release");
        if(mBluetoothLeService!=null) {
           // The link is dropped first, while the service is still bound.
           mBluetoothLeService.disconnect();
        }
        if (mContext != null) {
            if (queryReceiver != null) {
                mContext.unregisterReceiver(queryReceiver);
                queryReceiver = null;
            }
            try {
                mContext.unbindService(mServiceConnection);
            } catch (IllegalArgumentException e) {
                // not bound
            }
        }
        // After this mContext is null, so init must run again before connect, and isSDKConnected
        // returns false.
        mContext = null;
        connected=false;
    }

    @Override
    public void connect(BluetoothDevice device, ConnectListener connectListener, String tag, boolean isMulti) {
        LogUtil.d(TAG, "IDeviceImpl connect");
        try {
            if (connectListener != null) {
                connectListener.onStart();
            }
            mBluetoothDevice = device;
            mConnectListener=connectListener;
            this.tag = tag;

           // When the service is not running it is bound with the tag extra, and
           // onServiceConnected makes the connect call. When it is running, the static service is
           // reused and asked to connect straight away.
           if(!isSDKConnected())
           {
               Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
               gattServiceIntent.putExtra("tag", tag);
               mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
           }
            else
               if (mBluetoothLeService != null) {
                   mDeviceAddress = BluetoothLeService.connectedmac;
                   LogUtil.d(TAG,"mDeviceAddress="+mDeviceAddress);
                   mBluetoothLeService.connect(mDeviceAddress);
               }


            // connected is set and onConnect fires as soon as the bind or connect request is
            // issued, before onServiceConnected has run.
            connected=true;
            if (connectListener != null) {
                connectListener.onConnect(device);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void disconnect() {
        LogUtil.d(TAG, "IDeviceImpl disconnect");

        LogUtil.d(TAG, "mBluetoothLeService=" + mBluetoothLeService);
        try {
            // disconnect goes through unpairDevice, so the device is unpaired as well as
            // disconnected.
            unpairDevice();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean isConnected() {
        LogUtil.d(TAG, "IDeviceImpl isConnected");
        return connected;
    }


    public boolean isSDKConnected() {
        LogUtil.d(TAG, "IDeviceImpl isConnected");
        if(mContext!=null)
        {
            // Checks by class name whether BluetoothLeService is running, not whether this
            // instance is bound to it.
            return  com.sf.ble.BluetoothUtils.isServiceRunning(mContext, "com.elmeno.ble.BluetoothLeService");
        }


        return false;

    }

    public void findDevice() {
        LogUtil.d(TAG,"IDeviceImpl findDevice");
        LogUtil.d(TAG,"mBluetoothLeService="+mBluetoothLeService);
        if(mBluetoothLeService!=null)
        {
            mBluetoothLeService.findDevice();
        }

    }
    @Override
    public BluetoothDevice getDevice() {
        LogUtil.d(TAG, "IDeviceImpl getDevice");
        return  mBluetoothDevice;
    }

    public final Context getAppContext() {
        return mContext;
    }
    public final void setAppContext(Context appContext) {
        this.mContext = appContext;
    }
    @Override
    public void sendAndReceive(byte[] bytes, DataReceiveCallBack dataReceiveCallBack) {
        String res=null;
        if (bytes != null) {
            // A 4-byte command starting with 0x7A 0x7B never reaches the device. A fixed code
            // string is broadcast as a scan result and the method returns without calling the
            // callback.
            if (bytes.length == 4 && bytes[0] == 0x7A && bytes[1] == 0x7B) {
                if (mContext != null) {
                    // 模拟扫码数据返回
                    String data = "SF0123456789";
                    Intent intent = new Intent();
                    intent.setAction("sf.action.SCAN_CODE_RESULT");
                    intent.putExtra("EXTRA_CODE_RESULT", data);
                    mContext.sendBroadcast(intent);
                }
                return;
            }if(mBluetoothLeService!=null) {
                // res stays null when bytes is null or no service is bound.
                res = mBluetoothLeService.SendDataAndReceive(bytes);
            }
        }
        LogUtil.d(TAG, "IDeviceImpl sendAndReceive =" + res);

        // Hex数据
        String b=BluetoothUtils.subHexString(res,14,4);
        // res is cut twice with subHexString, first with (14, 4) and then with (12, 6). The
        // callback fires with result 0 and the bytes of that part only when the part is non-null.
        String code =BluetoothUtils.subHexString(b,12,6);
        if(code!=null) {
            LogUtil.d(TAG, "IDeviceImpl sendAndReceive =" + code);
            // c is built only for logging; the callback receives the bytes of code, not c.
            String c =BluetoothUtils.bytesToHexString(BluetoothUtils.hexStringToBytes(code));
            c=BluetoothUtils.fromHexString(c);
            LogUtil.d(TAG, "IDeviceImpl sendAndReceive =" + c);
            if (dataReceiveCallBack != null) {
                dataReceiveCallBack.onDataReceive(0,BluetoothUtils.hexStringToBytes(code));
            }
        }





    }


    /**
     * Static, so it holds no reference to an instance and reaches the service through the static
     * field. It acts only on the battery query action with a non-null context, and any exception
     * is printed.
     */
    public static final class QueryBatteryBroacat extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("sf.action.BLUETOOTH_QUERY_BATTERY") && context != null) {
                // 主动获取电量
                LogUtil.d(TAG, "查询电量");
                try {
                    LogUtil.d(TAG,"mBluetoothLeService="+mBluetoothLeService);
                    if(mBluetoothLeService!=null) {
                        mBluetoothLeService.readBluetoothBattery();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
