/*
 * Static helpers around the Bluetooth adapter and related system state: checking whether an
 * address is an LE peripheral, reading the local adapter address with a fixed fallback, and
 * pulling the manufacturer payload out of BLE advertisement bytes. They also call hidden platform
 * methods by reflection and keep a ';'-separated list of bonded MACs in the "info" shared
 * preferences under "bondedMAC". No state is held in fields. parseScanRecord chains extractBytes,
 * bytesToHexString and fromHexString, and setBondedMac and delBondedMac must agree on the list
 * format.
 */
package com.sf.ble;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.UserHandle;
import android.text.TextUtils;

import com.elmeno.badgeservice.BadgeService;
import com.elmeno.badgeservice.BmpData;
import com.elmeno.ble.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

public class BluetoothUtils {
    private final static String TAG = "BleService-Util";
    /**
     * Advertising data type codes matched against the type byte of each length-type-data structure
     * in parseScanRecord; most matched cases read nothing.
     */
    private final static int DATA_TYPE_FLAGS = 0x01;
    private final static int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private final static int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private final static int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private final static int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private final static int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private final static int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private final static int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private final static int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    private final static int DATA_TYPE_TX_POWER_LEVEL = 0x0A;
    private final static int DATA_TYPE_SERVICE_DATA = 0x16;
    private final static int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;
    public static boolean isLEDevice(BluetoothAdapter adapter,String address) {
        try {
            if (address == null) {
                return false;
            }
            // On API 22 any non-null address is reported as LE without looking at the device at
            // all.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)
                return true;
            if(adapter==null) {
                adapter = BluetoothAdapter.getDefaultAdapter();
            }
            BluetoothDevice device = adapter.getRemoteDevice(address);
            BluetoothClass bluetoothClass = device.getBluetoothClass();
            // Otherwise the device must report LE type and a major class of PERIPHERAL or
            // UNCATEGORIZED; dual-mode or classic devices give false.
            if (device != null && device.getType() == BluetoothDevice.DEVICE_TYPE_LE
                    && bluetoothClass != null &&
                        (bluetoothClass.getMajorDeviceClass()
                                == BluetoothClass.Device.Major.PERIPHERAL ||
                                bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED)) {
                LogUtil.i("BadgeConnectController", "ACTION_FOUND device: class " + bluetoothClass.getMajorDeviceClass());
                return true;
            }
        } catch (Exception e) {
            // An invalid address makes getRemoteDevice throw, and a missing default adapter fails
            // on the call; both end here and yield false.
            e.printStackTrace();
        }
        return false;
    }

    public static String getBluetoothAddress() {
        String address = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled())
            address = adapter.getAddress();
        // A disabled or absent adapter leaves address null, so the fixed literal below is returned
        // and callers never get null.
        if (address == null)
            address = "25:05:65:C4:82:3F";
        return address;
    }

    public static String getMacAddress(int length) {
        // Negative lengths and anything from 12 up are clamped to 12, the full colon-free address.
        if (length >= 12 || length < 0) {
            length = 12;
        }
        String address = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled())
            address = adapter.getAddress();
        if (address == null)
            address = "25:05:65:C4:82:3F";
        address = address.replaceAll(":", "");
        // The 12 hex digits are cut to their last length digits when length is 6 or less, else
        // kept whole: length 6 gives the last six digits, length 12 all twelve.
        if (address.length() == 12)
            address = address.substring(length > 6 ? 0 : length, 12);
        // Any result whose size is not the requested length (for example length 9, which keeps all
        // 12 digits) is replaced by a fixed literal, six digits long for length 6 and twelve
        // otherwise.
        if ((address == null || address.length() != length))
            address = length == 6 ? "C4823F" : "020020C4823F";

        return address;

    }

    public static boolean isBluetoothEnabled() {
        boolean isBlueEnable = false;
        BluetoothAdapter adapter= BluetoothAdapter.getDefaultAdapter();
        if(adapter!=null)
            isBlueEnable = adapter.isEnabled();
        return isBlueEnable;
    }

    // 蓝牙连接状态
    private static boolean getConnectState(BluetoothDevice d) {
        Method isConnectedMethod = null;
        boolean connected = false;
        try {
            // isConnected is looked up by reflection because it is not public API; any failure,
            // including a missing method, reports false.
            isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);
            isConnectedMethod.setAccessible(true);
            connected = (boolean) isConnectedMethod.invoke(d, (Object[]) null);
            if(connected)
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void unpairDevice(BluetoothDevice device) {
        try {
            // removeBond is hidden API, so a lookup or invocation failure is only logged and the
            // bond state is left as it was.
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);//隐藏方法，通过反射调用
            m.setAccessible(true);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("ble", e.toString());
        }
    }

    public static String parseScanRecord(byte[] scanRecord) {
        if (scanRecord == null)
            return "";
        int index = 0;
        String manufacturerData, manufacturerDataHex = "",localName=null,flagStr="";
        int manufacturerId = -1;
        manufacturerData = "";
        try {
            while (index < scanRecord.length) {
                // Each structure is one length byte, one type byte and length-1 data bytes; the
                // length counts the type byte, so index+length lands on the next length byte. For
                // 02 01 06 the length is 2, the type is 0x01, flagStr becomes "6" and index moves
                // from 1 to 3. A zero length marks end padding.
                int length = scanRecord[index++] & 0xFF;
                if (length == 0) break;

                int type = scanRecord[index] & 0xFF;
                switch (type) {
                    case DATA_TYPE_TX_POWER_LEVEL:

                        break;
                    case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                        // After the type come two id bytes and then length-3 payload bytes, which
                        // are hex-encoded and decoded back as UTF-8 text; a structure with no
                        // payload gives a null hex string and so an empty result.
                        manufacturerId = (scanRecord[index + 2] << 8)
                                + scanRecord[index + 1];
                        manufacturerDataHex = bytesToHexString(extractBytes(scanRecord, index + 3, length - 3));
                        manufacturerData = fromHexString(manufacturerDataHex);
                        break;
                    case DATA_TYPE_LOCAL_NAME_SHORT:
                    case DATA_TYPE_LOCAL_NAME_COMPLETE:
                        // The name is the length - 1 bytes after the type.
                        localName = new String( extractBytes(scanRecord, index + 1, length - 1));
                        break;
                    case BluetoothUtils.DATA_TYPE_FLAGS:
                        // The first data byte is stored as its signed decimal text.
                        flagStr = scanRecord[index+1]+"";
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                            break;
                    case DATA_TYPE_SERVICE_DATA:
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                            break;
                }
                index += length;
            }

            final String sb = "parse scan record:  " +
                                "localName: " + localName+
                                "  manufacturerDataHex: "+ manufacturerDataHex +
                                " manufacturerData: " + manufacturerData;
            LogUtil.i("BluetoothUtil", sb);
        } catch (Exception e) {
            // A length byte running past the end of the array makes the indexing or extractBytes
            // throw; the record is logged and any manufacturerData set earlier is still returned.
            LogUtil.e("BluetoothUtil", "unable to parse scan record: " + Arrays.toString(scanRecord));
        }
        return manufacturerData;
    }

    private static byte[] extractBytes(byte[] scanRecord, int start, int length) {
        // A negative length or a range past the array end throws here; parseScanRecord relies on
        // its own catch for this.
        byte[] bytes = new byte[length];
        System.arraycopy(scanRecord, start, bytes, 0, length);
        return bytes;
    }

    private static String bytesToHexString(byte[] src){
        StringBuilder stringBuilder = new StringBuilder("");
        // Null or empty input yields null, which fromHexString turns into an empty string.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (byte b : src) {
            // %X on a byte prints the unsigned value, so -1 becomes "FF" and every byte gives
            // exactly two uppercase digits.
            stringBuilder.append(String.format("%02X", b));
        }
        return stringBuilder.toString();
    }


    public static String fromHexString(String hexString){
        if(hexString==null||hexString.equals("")){
            return "";
        }
        char[] chars = hexString.toCharArray();
        // Only uppercase digits are looked up, matching bytesToHexString; another character gives
        // indexOf -1 and so a different byte value instead of an exception, and an odd final
        // character is dropped. For "4142" the bytes are 0x41 and 0x42, giving "AB".
        byte[] bytes = new byte[hexString.length()/2];
        for(int i=0;i<bytes.length;i++){
            try {
                bytes[i] = (byte)("0123456789ABCDEF".indexOf(chars[i*2])*16
                        + "0123456789ABCDEF".indexOf(chars[i*2+1]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String str = "";
        try {
                str = new String(bytes,"UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }


    public static void setLocationEnabledForUser(LocationManager manager, boolean enabled){
        try {
            Class locationManager = manager.getClass();
            Method method = locationManager.getMethod("setLocationEnabledForUser",boolean.class, UserHandle.class);
            Class maxlauncher = UserHandle.class;
            Field field = maxlauncher.getField("CURRENT"); //CURRENT为要传入的参数名
            // UserHandle.CURRENT is static, so it is read with a null receiver; a failure in
            // lookup or invocation is only printed.
            method.invoke(manager, enabled, (UserHandle)field.get(null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static BmpData getQRBMP(String qrcode){
        // The QR code bitmap comes from a native call through BadgeService; this method adds
        // nothing to it.
        return BadgeService.generateQRCodeFromJNI(qrcode);
    }


    public static boolean isServiceRunning(Context context, String serviceName) {
        if (TextUtils.isEmpty(serviceName)) {
            return false;
        }
        ActivityManager myManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // At most 1000 running services are scanned, and a match needs the exact fully qualified
        // class name.
        ArrayList<ActivityManager.RunningServiceInfo> runningService = (ArrayList<ActivityManager.RunningServiceInfo>) myManager
                .getRunningServices(1000);
        for (int i = 0; i < runningService.size(); i++) {
            LogUtil.i("服务运行1：", runningService.get(i).service.getClassName()
                    .toString());
            if (runningService.get(i).service.getClassName().toString()
                    .equals(serviceName)) {
                return true;
            }
        }
        return false;
    }


    // 将连接过的mac保存到本地
    public static void setBondedMac(Context context, String mac) {

        SharedPreferences preferences = context.getSharedPreferences("info", Context.MODE_PRIVATE);
        String newbondedlist = "";
        // The new mac goes in front of the old list with its own ';', so "A;" plus stored "B"
        // gives "A;B"; a mac already in the list is added again, not deduplicated.
        newbondedlist += mac + ";";

        //在以前的基础上追加
        newbondedlist += preferences.getString("bondedMAC", "");
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("bondedMAC", newbondedlist);
        // commit writes synchronously, so the list is stored before this method returns.
        editor.commit();

    }

    // 删除保存的mac
    public static void delBondedMac(Context context, String mac) {
        SharedPreferences preferences = context.getSharedPreferences("info", Context.MODE_PRIVATE);
        String bondedlist = preferences.getString("bondedMAC", "");
        String newbondedlist = "";
        SharedPreferences.Editor editor = null;
        // A list without ";" is one mac, cleared only when it is the one given. Survivors are
        // rejoined without the trailing ";", unlike setBondedMac, which always ends entries with ";".
        if (bondedlist.contains(";")) {
            String[] macs = bondedlist.split(";");
            // Every entry equal to mac is dropped, so repeated copies added by setBondedMac all
            // go. For "A;B;" and mac "A", split gives [A, B], the loop builds "B;", and the trim
            // below leaves "B".
            for (int i = 0; i < macs.length; i++) {
                if (!macs[i].equals(mac)) {
                    newbondedlist += macs[i] + ";";
                }

            }
            if (!newbondedlist.isEmpty()) {
                newbondedlist = newbondedlist.substring(0, newbondedlist.length() - 1);
            }
        } else {
            // 没有分隔符时清空列表
            newbondedlist = bondedlist.equals(mac) ? "" : bondedlist;
        }
        editor = preferences.edit();
        editor.putString("bondedMAC", newbondedlist);
        editor.commit();
    }

}
