/*
 * Upgrades device firmware over BLE along one of two paths, chosen by file extension in
 * startUpgrade. A .zip file goes to the DFU library through DfuServiceInitiator, after an OTA
 * command is written to the UART service. A .bin, .bin2 or .bin3 file goes to a background
 * UpgradeThread, which takes command and data packets from the native library and exchanges them
 * with the device one at a time. The thread sends through write, writeCommand and
 * writeBluetoothData, which hex-encode each payload onto the UART TX characteristic, and it reads
 * replies by polling the static mRevData, which shown code sets non-null only through setmRevData.
 * Both paths report progress, completion and failure as broadcast Intents with the ACTION_UPDATE_*
 * actions.
 */
package com.elmeno.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.newland.core.Native;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Upgrade bluetooth and single chip computer firmware
 */
public class BleUpdate {
    private static final String TAG = "BleUpdate";

    /**
     * Broadcast actions that mDfuProgressListener sends from the matching DFU library callbacks;
     * the upgrade thread also sends PROGRESSCHANGED, COMPLETED and ABORTED.
     */
    public final static String ACTION_UPDATE_ENABLINGDFUMODE = "com.elmeno.bluetooth.le.ACTION_UPDATE_ENABLINGDFUMODE";
    public final static String ACTION_UPDATE_STARTING = "com.elmeno.bluetooth.le.ACTION_UPDATE_STARTING";
    public final static String ACTION_UPDATE_DEVICECONNECTING = "com.elmeno.bluetooth.le.ACTION_UPDATE_DEVICECONNECTING";
    public final static String ACTION_UPDATE_DEVICEDISCONNECTING = "com.elmeno.bluetooth.le.ACTION_UPDATE_DEVICEDISCONNECTING";
    public final static String ACTION_UPDATE_COMPLETED = "com.elmeno.bluetooth.le.ACTION_UPDATE_COMPLETED";
    public final static String ACTION_UPDATE_PROGRESSCHANGED = "com.elmeno.bluetooth.le.ACTION_UPDATE_PROGRESSCHANGED";

    /**
     * ABORTED comes from three places: startUpgrade on low battery (with a "msg" extra), each
     * abort path of the upgrade thread, and onDfuAborted. ERROR carries only the library's "error"
     * code as an extra.
     */
    public final static String ACTION_UPDATE_ABORTED = "com.elmeno.bluetooth.le.ACTION_UPDATE_ABORTED";
    public final static String ACTION_UPDATE_ERROR = "com.elmeno.bluetooth.le.ACTION_UPDATE_ERROR";
    public final static String ACTION_UPDATE_FIRMWAREVALIDATING = "com.elmeno.bluetooth.le.ACTION_UPDATE_FIRMWAREVALIDATING";
    /**
     * Read only by ShowMsg; when true, each message is appended to Download/log.txt on external
     * storage. Because the field is public and static, it affects every instance.
     */
    public static boolean savelog = true; // When upgrading, save logs for debugging

    /**
     * Chunk size for write: a payload longer than this is sent in pieces no larger than
     * mWriteBuffer, which has this length.
     */
    public static final int DEFAULT_WRITE_BUFFER_SIZE = 235;
    /**
     * Static guard for the native-file path: cpuOTAUpdate starts a thread only while this is
     * false, and each return path in UpgradeThread.run sets it back to false. The constructor also
     * resets it.
     */
    private static boolean cpuupdating;             // Upgrading or not for single chip
    private static final String UPDATE_HEAD = ""; // ota head
    /**
     * Latest reply from the device, volatile so the polling upgrade thread sees a value stored by
     * another thread. Senders set it to null before each write so that GetRevData waits for a new
     * reply instead of returning an old one.
     */
    public static volatile String mRevData;                 // Received data


    /**
     * Battery level polled by startUpgrade; 0 means no reading has arrived yet.
     */
    public static volatile int battery;
    /**
     * Set by startUpgrade; used by readBluetoothBattery, writeCommand and the one-argument
     * writeBluetoothData. It stays null until startUpgrade runs, because the constructor does not
     * store its gatt argument.
     */
    BluetoothGatt mBluetoothGatt; // ble bluetooth protocol
    /**
     * Reassigned by readBluetoothBattery to the battery service and by writeBluetoothData(String)
     * to the UART service, so it holds whichever lookup ran last.
     */
    private BluetoothGattService mUartGattService;
    private SimpleDateFormat mSimpleDateFormat;
    Context mContext;
    /**
     * Checked before every data packet in UpgradeThread; when true, the thread stops sending and
     * leaves through ExitUpgradeTask.
     */
    private boolean mDestroy; // Program exit
    /**
     * Entry point for device replies; readData compares the stored value with the expected reply,
     * "*" and the NACK value "21".
     */
    public static void setmRevData(String mRevData) {
        BleUpdate.mRevData = mRevData;
    }
    /**
     * Entry point for the battery level that startUpgrade waits on after readBluetoothBattery
     * issues its read.
     */
    public static void setBattery(int battery) {
        BleUpdate.battery = battery;
    }

    /**
     * Writes the OTA command first, then configures DfuServiceInitiator from the default shared
     * preferences and starts DfuService; further events arrive through mDfuProgressListener. Any
     * exception is printed and swallowed, so a failed start shows only in the log.
     */
    public void bleOTAUpdate(BluetoothGatt mBluetoothGatt, String mDeviceAddress,String mFilePath){
       // Uses the gatt passed in, not the field; with a null gatt it only logs and DFU setup still
       // goes on.
       sendUpdateCommand(mBluetoothGatt);
        try{
            Uri uri =Uri.fromFile(new File(mFilePath));
            final SharedPreferences preferences =PreferenceManager.getDefaultSharedPreferences(mContext);
            final boolean keepBond=preferences.getBoolean("settings_keep_bond",false);
            final boolean forceDfu = preferences.getBoolean("settings_assume_dfu_mode", false);
            // Packet receipt notifications default to on only below API 23 when the preference is
            // unset.
            final boolean enablePRNs = preferences.getBoolean("settings_packet_receipt_notification_enabled",Build.VERSION.SDK_INT < Build.VERSION_CODES.M); // PRNs are by default enabled for SDK < 23
            final String numberOfPacketsString = preferences.getString("settings_number_of_packets",String.valueOf(12));

            // Falls back to 12 when the preference is not a number: "20" gives 20, "abc" keeps 12.
            int numberOfPackets = 12;
            try {
                numberOfPackets = Integer.parseInt(numberOfPacketsString);
            } catch (final NumberFormatException e) {
                // keep the default number of packets
            }

            // The target address comes from BluetoothUtils.getOTAMAC(mDeviceAddress) rather than
            // from mDeviceAddress itself.
            final DfuServiceInitiator starter =new DfuServiceInitiator(BluetoothUtils.getOTAMAC(mDeviceAddress)).setDeviceName("DfuTarget").setKeepBond(keepBond);
            starter.setForceDfu(forceDfu);
            starter.setDisableNotification(true);
            starter.setPacketsReceiptNotificationsEnabled(enablePRNs);
            starter.setPacketsReceiptNotificationsValue(numberOfPackets);
            starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

            // The zip is given both as a file Uri and as its path.
            starter.setZip(uri, mFilePath);
            starter.setForeground(false);

            // Returns at once; the transfer runs inside DfuService, and results come back through
            // the registered listener.
            starter.start(mContext, DfuService.class);
            LogUtil.d("starter.start");
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Keeps the context for broadcasts and preferences, clears the single-chip guard, and
     * registers mDfuProgressListener so the DFU callbacks reach this instance.
     */
    public BleUpdate(BluetoothGatt mBluetoothGatt,Context mContext) {
        this.mContext =mContext;
        cpuupdating = false;
        DfuServiceListenerHelper.registerProgressListener(mContext, mDfuProgressListener);
    }

    private void  sendUpdateCommand(BluetoothGatt mBluetoothGatt){
        if(mBluetoothGatt==null){
            LogUtil.d("mBluetoothGatt == null");
            return;
        }
        // Converts the ASCII command to hex, wraps it with getWriteDataPacket, and sends it
        // through the gatt-parameter overload of writeBluetoothData.
        writeBluetoothData(mBluetoothGatt,BluetoothUtils.getWriteDataPacket(BluetoothUtils.stringtoHex("@WLSOTA")));   //@WLSOTA
    }
    /**
     * Looks up the UART service and TX characteristic on each call, enables notifications on that
     * characteristic, sets the hex-decoded value and writes it. It returns false for a null gatt
     * or data, or when the service or characteristic is missing.
     */
    public boolean writeBluetoothData(BluetoothGatt mBluetoothGatt,String data) {
        if (mBluetoothGatt == null || data == null)
            return false;

        BluetoothGattCharacteristic txGattCharacteristic = null;

        try {
            //1、Get bluetooth service
            BluetoothGattService  mUartGattService = mBluetoothGatt.getService(UUIDManager.SERVICE_UUID);
            LogUtil.d("mUartGattService="+mUartGattService);
            if (mUartGattService == null){
                return false;
            }

            //2、Get Tx characteristic
            txGattCharacteristic = mUartGattService.getCharacteristic(UUIDManager.UART_TX_CHARACTERISTIC_UUID);
            if (txGattCharacteristic == null){
                return false;
            }

            //3、Enable notify of Tx characteristic
            mBluetoothGatt.setCharacteristicNotification(txGattCharacteristic, true);
            // WRITE_TYPE_DEFAULT asks for a write with response.
            txGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

            //4、Send commands to devices
            txGattCharacteristic.setValue(BluetoothUtils.getHexBytes(data));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Android's writeCharacteristic reports only whether the write was started, not whether
        // the device accepted it.
        return mBluetoothGatt.writeCharacteristic(txGattCharacteristic);
    }
    /**
     * Entry point for both upgrade paths: it stores the gatt, gets a fresh battery reading,
     * refuses below 30%, then dispatches by file extension. The battery wait runs on the calling
     * thread.
     */
    public void startUpgrade(BluetoothGatt mBluetoothGatt,String mDeviceAddress,String mFilePath){
        LogUtil.d("mDeviceAddress=" + mDeviceAddress);
        LogUtil.d("mFilePath=" + mFilePath);

        this.mBluetoothGatt =mBluetoothGatt;
        // Clears any earlier reading, so only a level delivered through setBattery after this read
        // can pass the check.
        battery =0;
        // Waits up to three seconds for the level; without one the upgrade is refused below.
        int waits = readBluetoothBattery() ? 30 : 0;
        // With 30 waits of 100 ms each, the wait lasts at most about 3 s; it ends early as soon as
        // setBattery stores a non-zero level.
        while (this.battery==0 && waits-- > 0){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Check device power, if less than 30%, terminate operation and send a message.
        if(this.battery < 30) {
            LogUtil.d("");
            final Intent intent = new Intent();
            intent.setAction(ACTION_UPDATE_ABORTED);
            intent.putExtra("msg", "The battery is too low.");
            mContext.sendBroadcast(intent);
        }else {
            // The extension match is case-sensitive, so ".ZIP", any other extension or a null path
            // starts nothing and broadcasts nothing.
            if (mFilePath != null && mFilePath.endsWith(".zip")){
                bleOTAUpdate(mBluetoothGatt,mDeviceAddress, mFilePath);
            }else if (mFilePath != null && (mFilePath.endsWith(".bin") || mFilePath.endsWith(".bin2") || mFilePath.endsWith(".bin3"))) {
                cpuOTAUpdate(mFilePath);
            }
        }
    }
    /**
     * Battery power query
     * @return  result
     */
    public boolean readBluetoothBattery() {
        if (mBluetoothGatt == null)
            return false;
        mUartGattService = mBluetoothGatt.getService(UUIDManager.BATTERY_SERVICE_UUID);
        if (mUartGattService == null){
            LogUtil.e(TAG, "mUartGattService == null");
            return false;
        }
        BluetoothGattCharacteristic gattCharacteristic =mUartGattService.getCharacteristic(UUIDManager.BATTERY_LEVEL_UUID);
        if(gattCharacteristic==null){
            return false;
        }
        mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
        return mBluetoothGatt.readCharacteristic(gattCharacteristic);
    }
    /**
     * Enable single chip upgrade
     *
     * @param aFilePath File path
     */
    public void cpuOTAUpdate(String aFilePath) {
        if (!cpuupdating) {
            cpuupdating = true;
            new UpgradeThread(aFilePath).start();
        }
    }
    /**
     * Single chip computer upgrade
     */
    class UpgradeThread extends Thread {
        private String path;
        /**
         * Bytes of packet data sent so far across all parts; it is the numerator of the broadcast
         * percent.
         */
        long writesize = 0;
        long filesize;
        /**
         * Set true only in the success branch of a part's final reply; ExitUpgradeTask uses it to
         * choose the success log line.
         */
        boolean upgradeSucceed = false; // upgrade flag

        public UpgradeThread(String aPath) {
            this.path = aPath;
        }

        /**
         * Appends a timestamped line to the log file when savelog is set, opening and closing the
         * writer on each call; an IOException is only printed.
         */
        private void ShowMsg(Object msg) {
            if (savelog) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    FileWriter fw = new FileWriter(Environment.getExternalStorageDirectory() + "/Download/log.txt",
                            true);
                    fw.write(sdf.format(new Date()) + "  " + msg.toString() + "\n");
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            LogUtil.d(TAG, msg.toString());
        }

        /**
         * Sends src and resends it for as long as the reply is the NACK "21", reading with a 1000
         * ms timeout. If that succeeds, it writes an empty command and waits for the second reply.
         * It returns 0 on success, -4 for no reply or an unexpected one, -2 if writing throws, or
         * the result of the second read.
         */
        private int SendDataAndReceive(byte[] src, String reciever, String reciever2) {
            mRevData = null;
            int ret = 0;
            try {
                LogUtil.i(TAG, " write: [" + (src.length < 50 ? HexDump.dumpHexString(src) : src.length) + "]");
                do {
                    write(src, 50);
                    ret = readData(reciever);
                } while (ret == -1); // nack need resend
            } catch (Exception e) {
                LogUtil.i(TAG, " write: Exception[" + (src.length < 50 ? HexDump.dumpHexString(src) : src.length) + "]");
                LogUtil.d("write Data Exception " + HexDump.toHexString(src));
                return -2;
            }
            if (ret == 0) {
                // Clears the first reply so the second read cannot return it again.
                mRevData = null;
                writeCommand("");
                ret = readData(reciever2);
            }
            return ret;
        }

        /**
         * Same resend-on-NACK loop as the three-argument version, but with a 2000 ms read and no
         * second reply. It returns 0, -4, or -2 when writing throws.
         */
        private int SendDataAndReceive(byte[] src, String receiver) {
            mRevData = null;
            int ret = 0;
            try {
                LogUtil.i(TAG, " to write: [" + (src.length < 50 ? HexDump.dumpHexString(src) : src.length) + "]");
                do {
                    write(src, 50);
                    ret = readData(receiver, 2000);
                } while (ret == -1); // nack need resend
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, " to write: Exception[" + (src.length < 50 ? HexDump.dumpHexString(src) : src.length) + "]");
                LogUtil.d("write Data Exception " + HexDump.toHexString(src));
                return -2;
            }
            return ret;
        }

        /**
         * Returns 0 when the path is missing or is not a regular file.
         */
        private Long getFileSize(String filePath) {
            Long fileSize = 0L;
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                fileSize = file.length();
            } else {
                System.out.print("\nfile doesn't exist or is not a file\n");
            }
            return fileSize;
        }

        public void run() {
            LogUtil.d("run");
            int ret = 0;
            // Indexed by the absolute value of the native return code: -5 gives "File crc check
            // failed", and codes of 7 or more in magnitude are logged as unknown.
            String[] ImportMsg = {"Import File Success", "OutOfMemoryError or file path is null",
                    "file open false or file length is 0", "File length is not enough", "File is not bin file",
                    "File crc check failed", "Can't find upgrade information"};
            // Loads the file into native state that GetDevNameFromImportFile, GetParam, GetPackCmd
            // and GetPackData read later, so this call must come first.
            ret = Native.ImportBinFile(path);

            if (Math.abs(ret) >= ImportMsg.length) {
                LogUtil.d("unknow return: " + ret);
            } else {
                LogUtil.d(ImportMsg[Math.abs(ret)]);
            }
            if (ret != 0) {
                cpuupdating = false;
                mContext.sendBroadcast(new Intent(ACTION_UPDATE_ABORTED));
                return; // Unable to open the file
            }
            // Only device names in the accepted list, such as "Badge" or "BADGE", let the upgrade
            // go on; a null name or any other name broadcasts ABORTED.
            String strdev = Native.GetDevNameFromImportFile();
            if( strdev == null) {
                LogUtil.d("Dev Name From Import File is null");
                cpuupdating = false;
                mContext.sendBroadcast(new Intent(ACTION_UPDATE_ABORTED));
                return; // Unable to open the file
            } else if (!strdev.equals("Badge")
                    && !strdev.equals("BADGE")
                    && !strdev.equals("")
                    && !strdev.equals("")
                    && !strdev.equals("")
                    && !strdev.equals("")
                    && !strdev.equals("")
                    && !strdev.equals("")) {
                LogUtil.d("Dev Name From Import File is other:" + strdev);
                cpuupdating = false;
                mContext.sendBroadcast(new Intent(ACTION_UPDATE_ABORTED));
                return; // Unsupported device
            }
            int nSendDataRet;
            {
                // At most two tries: after a failed first try, --num gives 1 and the packet is
                // sent again; after a failed second try, --num gives 0 and the loop stops.
                // readData tests the expected reply before the NACK, so the reply "21" counts as
                // success here.
                byte[] data = {'?'};
                int num = 2; // Dup 2
                do {
                    nSendDataRet = SendDataAndReceive(data, "21");
                } while (nSendDataRet != 0 && --num > 0);
                if (nSendDataRet != 0) {
                    LogUtil.d("当前无法进行升级，请尝试重新连接工牌！ ");// Failed to enter the update mode
                    cpuupdating = false;
                    mContext.sendBroadcast(new Intent(ACTION_UPDATE_ABORTED));
                    return; // Failed to enter the update mode
                }
            }
            // 升级开始包
            {
                // The empty array makes write send an empty command; up to two tries are made,
                // each expecting "06".
                byte[] data = {};
                int num = 2; // Dup 2
                do {
                    nSendDataRet = SendDataAndReceive(data, "06");
                    LogUtil.d("" + num);
                    LogUtil.d("nSendDataRet=" + nSendDataRet);
                } while (nSendDataRet != 0 && --num > 0);
                if (nSendDataRet != 0) {
                    LogUtil.d("upgrade err:" + nSendDataRet);
                    cpuupdating = false;
                    mContext.sendBroadcast(new Intent(ACTION_UPDATE_ABORTED));
                    return;
                }
            }
            // Update parameter
            LogUtil.d(TAG, "begin step 4");
            // The ids are passed to each native call and match the name and message arrays by
            // index.
            int[] UpgradeId = {1, 2, 4, 8};
            String[] UpgradeName = {"BOOT", "KERNEL", "FLASH", "APPLICATION"};
            String[] BootUpgradeStartMsg = {"", "", "", ""};// Start upgrading each part
            String[] BootUpgradeDoneMsg = {"", "", "", ""};// After upgrading each part

            // Before each part after the first one that sends anything, an empty packet is sent
            // first; its failure is only logged.
            Boolean gFirstUpgrade = true;

            // Both counters are set once for the whole file, so the percent runs across all parts
            // rather than restarting for each part.
            filesize = getFileSize(path);
            writesize = 0;
            for (int i = 0; i < UpgradeId.length; i++) {
                // Out-parameters that GetParam fills for this part.
                MyInt errFlag = new MyInt(0);
                MyInt rebootFlag = new MyInt(0);
                MyInt packCmdCount = new MyInt(0);
                MyInt packDataCount = new MyInt(0);
                ret = Native.GetParam(UpgradeId[i], errFlag, rebootFlag, packCmdCount, packDataCount);
                // A non-zero result skips this part; -2 is skipped without a log line.
                if (ret != 0) {
                    if (-2 != ret) {
                        LogUtil.d("GetParam false :" + ret);
                    }
                    if (i == UpgradeId.length - 1) {
                        LogUtil.d("所有升级包已检查完成，等待退出升级");// If all upgrade packages are checked, wait for the exit upgrade
                    }
                    continue; // Continue to upgrade the next file
                }
                // A non-zero error flag stops all remaining parts, and the thread goes on to
                // ExitUpgradeTask.
                if (errFlag.getValue() != 0) {
                    if (Math.abs(ret) >= ImportMsg.length) {
                        LogUtil.d("ERROR: " + ret);
                    } else {
                        LogUtil.d(ImportMsg[Math.abs(ret)]);
                    }
                    break; // Stop upgrading
                }
                // When all three values are zero, this part has nothing to send.
                if (rebootFlag.getValue() == 0 && packCmdCount.getValue() == 0 && packDataCount.getValue() == 0) {
                    continue; // Continue to upgrade the next file
                }
                if (!gFirstUpgrade) {
                    ret = SendDataAndReceive(new byte[] {}, "");
                    if (ret != 0) {
                        LogUtil.d("NextDown err:" + ret);
                    }
                }
                gFirstUpgrade = false;

                // Detect upgraded devices
                int num = 10;
                byte[] checkData = {'?', '?', '?'};
                do {
                    nSendDataRet = SendDataAndReceive(checkData, "");
                } while (nSendDataRet != 0 && nSendDataRet != -2 && nSendDataRet != -4 && --num > 0);
                if (nSendDataRet != 0) {
                    LogUtil.d("devCheck err:" + nSendDataRet);
                    break;
                }

                upgradeSucceed = false;
                LogUtil.d(BootUpgradeStartMsg[i]);
                boolean is_break = false;
                // Each command packet gets up to 10 tries. A null packet from the native library,
                // or a packet that still fails, sets is_break, and that ends the part loop too.
                for (int j = 0; j < packCmdCount.getValue(); j++) {
                    LogUtil.d(TAG, "getPackCmd=" + j);
                    byte[] data = Native.GetPackCmd(UpgradeId[i], j);
                    if (data == null) {
                        LogUtil.d("GetPackCmd is null");
                        is_break = true;
                        break;
                    }
                    LogUtil.d(TAG, "buf length = " + data.length + ";the send buf is " + HexDump.toHexString(data));
                    num = 10;
                    do {
                        nSendDataRet = SendDataAndReceive(data, "");
                    } while (nSendDataRet != 0 && --num > 0);
                    if (nSendDataRet != 0) {
                        LogUtil.d(TAG, "SendDataAndReceive err");
                        LogUtil.d("SendDataAndReceive err:" + nSendDataRet);
                        is_break = true;
                        break;
                    }
                }
                if (is_break) {
                    break;
                }
                int progress = -1;
                boolean is_break2 = false;
                for (int j = 0; j < packDataCount.getValue(); j++) {
                    // A stop request takes effect only between data packets. The exit packet is
                    // still sent, and the thread returns without running the checks below.
                    if (mDestroy) {
                        LogUtil.d("Upgrade Drop out !!!  , Now To exit ");
                        ExitUpgradeTask();
                        return;
                    }
                    long startTime = 0;
                    long endTime = 0;
                    if (j == 0) {
                        startTime = System.currentTimeMillis();
                    }
                    if (j == 0 || j % 10 == 0)
                    {
                        startTime = System.currentTimeMillis();
                    }

                    // Send upgrade data;
                    byte[] data = Native.GetPackData(UpgradeId[i], j);
                    if (data == null) {
                        LogUtil.d("GetPackData is null");
                        is_break2 = true;
                        break;
                    }
                    // The count is clamped to filesize - 1, so the data alone never shows 100%:
                    // with a 1000-byte file, after 1000 bytes writesize becomes 999 and the
                    // percent is 999*100/1000 = 99.
                    writesize = writesize + data.length;
                    if (writesize >= filesize) {
                        writesize = filesize - 1;
                    }
                    LogUtil.d("writesize=" + writesize);

                    LogUtil.d(TAG, " GetPackData index = " + (j + 1) + "/" + packDataCount
                            + " the send buf: " + HexDump.toHexString(data) + " len: "
                            + ((data != null) ? data.length : 0));
                    if (((j + 1) % 4) != 0 && j != packDataCount.getValue() - 1) {
                        LogUtil.d(TAG, " GetPackData index = " + (j + 1) + "");
                    }
                    num = 10;
                    do {
                        // The last packet uses the three-argument send, which also writes an empty
                        // command and waits for a second reply.
                        if (j == packDataCount.getValue() - 1) {
                            LogUtil.d(TAG, "SendDataAndReceive last packet ");
                            nSendDataRet = SendDataAndReceive(data, "", "");
                        } else {
                            LogUtil.d(TAG, "elmeno sendbuf=" + HexDump.toHexString(data));
                            nSendDataRet = SendDataAndReceive(data, "");
                        }
                    } while (nSendDataRet != 0 && --num > 0);
                    if (nSendDataRet != 0) {
                        LogUtil.d("GetPackData SendDataAndReceive err:" + nSendDataRet);
                        is_break2 = true;
                        break;
                    }

                    // endtime
                    if (j == 0 || j % 100 == 0) // Current split packet is 100 data packets
                    {
                        endTime = System.currentTimeMillis();
                        startTime = endTime;
                    }

                    // Upgrade progress
                    progress = (j + 1) * 100 / packDataCount.getValue();
                    if (j == packDataCount.getValue() - 1) {
                        progress = 100;
                    }

                    // Broadcast progress
                    final Intent updateProgressIntent = new Intent();
                    updateProgressIntent.setAction(ACTION_UPDATE_PROGRESSCHANGED);
                    LogUtil.i("TAG", "filesize="+filesize);
                    // Percent comes from writesize/filesize; currentPart and partsTotal are always
                    // 0 on this path.
                    updateProgressIntent.putExtra("percent",(int)(writesize*100/filesize));
                    updateProgressIntent.putExtra("currentPart", 0);
                    updateProgressIntent.putExtra("partsTotal", 0);
                    mContext.sendBroadcast(updateProgressIntent);
                }
                if (is_break2) {
                    break;
                }

                // When a part has no data packets, progress stays -1 and the part loop ends here.
                if (progress != 100) {
                    break;
                }

                // The final wait allows packDataCount*10 + 100000 ms; for 500 packets that is
                // 105000 ms.
                LogUtil.d("In updating, wait for complete, DO NOT POWER OFF before completed!!");
                try {
                    mRevData = null;
                    writeCommand("");
                    String sContent = GetRevData((packDataCount.getValue() * 10) + 100000);

                    // A timeout ends the part loop without a broadcast; "21" and any other reply
                    // handled in the next branch broadcast ABORTED. Only the last branch marks
                    // success and broadcasts COMPLETED, and the loop then moves on to the next
                    // part.
                    if (sContent == null) {
                        LogUtil.d("Wait TimeOut !!!  ");
                        break;
                    } else if (!"".equals(sContent)) {
                        if ("21".equals(sContent)) {
                            LogUtil.d("UPGRADE FAILED!!!");
                            final Intent intent = new Intent();
                            intent.setAction(ACTION_UPDATE_ABORTED);
                            mContext.sendBroadcast(intent);
                        } else {
                            LogUtil.d("UPGRADE OTHER ERROR!!!");
                            final Intent intent = new Intent();
                            intent.setAction(ACTION_UPDATE_ABORTED);
                            mContext.sendBroadcast(intent);
                        }
                        break;
                    } else {
                        upgradeSucceed = true;
                        LogUtil.d(BootUpgradeDoneMsg[i]);

                        final Intent intent = new Intent();
                        intent.setAction(ACTION_UPDATE_COMPLETED);
                        mContext.sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    LogUtil.d("read Data Exception");
                    break; // Exit the serial connection after failure occurs
                }
            }

            // After a write exception, ExitUpgradeTask is skipped and only the guard is cleared;
            // every other ending sends the exit packet.
            if (nSendDataRet == -2) // Serial port exception and direct exit
            {
                LogUtil.d("write exception , direct exit  :" + nSendDataRet);
                cpuupdating = false;
                return;
            }
            ExitUpgradeTask();
        }

        /**
         * Sends the empty exit packet, logs the outcome, and always clears cpuupdating, even when
         * the exit reply fails.
         */
        private void ExitUpgradeTask() {
            // Exit upgrade
            LogUtil.d("ExitUpgradeTask");
            byte[] data = {};
            int ret = SendDataAndReceive(data, "");
            if (ret != 0) {
                LogUtil.d("exit err: " + ret);
            } else {
                LogUtil.d("已成功退出升级");// Upgrade is successfully exited
                if (upgradeSucceed) {
                    LogUtil.d("\\n=================\\n==== UPGRADE BADGE SUCCESS ====\\n=================<");
                    LogUtil.d("");
                }
            }

            cpuupdating = false;
            return;
        }

        /**
         * Default read timeout of 1000 ms.
         */
        private int readData(String receiver) {
            return readData(receiver, 1000);
        }

        /**
         * Waits for a reply and maps it to a code: "NOACK" returns 0 without waiting; the expected
         * reply or "*" returns 0; "21" returns -1, which makes the callers resend; a timeout or
         * any other reply returns -4. The expected reply is tested before the NACK.
         */
        private int readData(String receiver, int readTime) {
            if (receiver.equals("NOACK")) {
                LogUtil.i(TAG, " readbuf noack  return direct");
                return 0; // Return directly when receiving is not responded
            }
            String sContent = GetRevData(readTime);

            LogUtil.i(TAG, "elmeno readbuf =" + sContent);
            if (sContent != null) {
                if (sContent.equals(receiver)) {
                    return 0;
                }
                if (sContent.equals("*")) { // 0x2A
                    return 0;
                }
                if (sContent.equals("21")) { // nack
                    return -1;
                }
                LogUtil.d(sContent);
            }
            LogUtil.i(TAG, "GetPackData readbuf : [" + ((sContent != null) ? true : false) + "]=" + sContent);
            return -4;
        }

    }
    /**
     * Returns 0 for an empty src after writing an empty command. Otherwise it sends src as hex in
     * chunks of at most mWriteBuffer.length bytes: 500 bytes go as 235, 235 and 30. A chunk that
     * fails adds nothing to offset and lowers count_err, so 51 failures end the loop, and the
     * method returns the number of bytes accepted.
     */
    public int write(final byte[] src, int timeoutMillis) throws IOException {
        LogUtil.i("BleSerialDriver",  "srcLen: " + src.length + " write: " + HexDump.toHexString(src));

        if (src.length == 0) {
            writeCommand(""); // an empty packet (the upgrade start, next part and exit steps)
        }
        int offset = 0;
        int count_err = 50;
        while (offset < src.length && count_err >= 0 ) {
            final int writeLength;

            // The shared buffer is filled and sent under this lock, so another writer cannot
            // overwrite a chunk before it is sent.
            synchronized (mWriteBufferLock) {
                final byte[] writeBuffer;

                writeLength = Math.min(src.length - offset, mWriteBuffer.length);
                // A payload that fits in one chunk is sent directly, without copying.
                if (offset == 0 && (src.length<=mWriteBuffer.length)) {
                    writeBuffer = src;
                } else {
                    // Copy the next chunk into the shared write buffer.
                    System.arraycopy(src, offset, mWriteBuffer, 0, writeLength);
                    writeBuffer = mWriteBuffer;
                }
                int nRet = 0;
                try {
                    // The whole chunk counts as written when writeCommand reports the write as
                    // started.
                    if(writeCommand(""+HexDump.toHexString(writeBuffer, 0, writeLength)))
                        nRet = writeLength;
                    else
                        nRet = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (nRet <= 0) {
                    count_err--;
                }
                offset += nRet;
            }
        }
        return offset;
    }

    /**
     * Uses the stored gatt and returns false if startUpgrade has not set it. Text that is not
     * already hex is converted to hex, then wrapped by getWriteDataPacket before sending.
     */
    public boolean writeCommand(String data) {
        BluetoothGatt mBluetoothGatt = this.mBluetoothGatt;
        Log.v(TAG, " getChargeState " + mBluetoothGatt);
        if (mBluetoothGatt == null) {
            return false;
        }
        if(!BluetoothUtils.isHexString(data)) {
            data = BluetoothUtils.stringtoHex(data);
        }
        return writeBluetoothData(BluetoothUtils.getWriteDataPacket(data));
    }
    /**
     * Checks mRevData every 10 ms and returns the first non-null value, or null on timeout.
     * Timeouts under 100 ms are raised to 100 ms, so 50 gives up to 10 checks. Callers clear
     * mRevData before writing, because an old value would be returned at the first check.
     */
    private String GetRevData(int timeout) {
        LogUtil.d(TAG, " GetRevData:   start ... " + timeout);
        if(timeout < 100){
            timeout = 100; // The minimum is 100MS
        }
        int itime = 0;
        // 循环获取
        while(itime < timeout){
            SystemClock.sleep(10);
            itime = itime + 10;
            if(mRevData != null){
                LogUtil.d(TAG, " GetRevData:  " + mRevData + "  use time:  " + itime);
                return mRevData;
            }
        }
        LogUtil.d(TAG, " GetRevData:  timeout ");
        return null;
    }

    /**
     * Does the same as the gatt-parameter overload, but uses the stored gatt and stores the UART
     * service in the mUartGattService field.
     */
    public boolean writeBluetoothData(String data) {
        BluetoothGatt mBluetoothGatt = this.mBluetoothGatt;
        if (mBluetoothGatt == null || data == null)
            return false;

        BluetoothGattCharacteristic txGattCharacteristic = null;

        try {
            //1、Get bluetooth service
            mUartGattService = mBluetoothGatt.getService(UUIDManager.SERVICE_UUID);
            if (mUartGattService == null){
                return false;
            }

            //2、Get Tx characteristic
            txGattCharacteristic = mUartGattService.getCharacteristic(UUIDManager.UART_TX_CHARACTERISTIC_UUID);
            if (txGattCharacteristic == null){
                return false;
            }

            //3、Enable notify of Tx characteristic
            mBluetoothGatt.setCharacteristicNotification(txGattCharacteristic, true);
            txGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

            //4、Send commands to devices
            txGattCharacteristic.setValue(BluetoothUtils.getHexBytes(data));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return mBluetoothGatt.writeCharacteristic(txGattCharacteristic);
    }
    /**
     * Turns each DFU library callback into a broadcast with the matching action. Progress carries
     * percent, currentPart and partsTotal; an error carries only its code, while errorType and
     * message are only logged.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter(){
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            LogUtil.d("", "onDeviceConnecting");
            final Intent intent = new Intent();
            intent.setAction(ACTION_UPDATE_DEVICECONNECTING);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            LogUtil.d("", "onDfuProcessStarting");
            final Intent intent = new Intent();
            intent.setAction(ACTION_UPDATE_STARTING);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            LogUtil.d("", "onEnablingDfuMode");
            final Intent intent = new Intent();
            intent.setAction(ACTION_UPDATE_ENABLINGDFUMODE);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            LogUtil.d("onFirmwareValidating");
            final Intent intent = new Intent();
            intent.setAction(ACTION_UPDATE_FIRMWAREVALIDATING);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            LogUtil.d("onDeviceDisconnecting");
            final Intent intent = new Intent();
            intent.setAction(ACTION_UPDATE_DEVICEDISCONNECTING);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            LogUtil.d("onDfuCompleted");
            final Intent intent = new Intent();
            intent.setAction(ACTION_UPDATE_COMPLETED);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            LogUtil.d("");
            final Intent intent = new Intent();
            intent.setAction(ACTION_UPDATE_ABORTED);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            LogUtil.d("onProgressChanged");
            final Intent intent = new Intent();
            intent.setAction(ACTION_UPDATE_PROGRESSCHANGED);
            intent.putExtra("percent",percent);
            intent.putExtra("currentPart",currentPart);
            intent.putExtra("partsTotal",partsTotal);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            LogUtil.d("onError=" + error);
            LogUtil.d("errorType=" + errorType);
            LogUtil.d("message=" + message);
            final Intent intent = new Intent();
            intent.setAction(ACTION_UPDATE_ERROR);
            intent.putExtra("error",error);
            mContext.sendBroadcast(intent);
        }
    };
    /**
     * Only calls the superclass and logs; it does not read the changed characteristic's value.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            LogUtil.d(TAG, "bleupdate onCharacteristicChanged");
        }
    };
    /**
     * Guards mWriteBuffer during write.
     */
    protected final Object mWriteBufferLock = new Object();
    /**
     * Reused for every chunk that write has to copy, so its contents are valid only while the lock
     * is held.
     */
    protected byte[] mWriteBuffer = new byte[DEFAULT_WRITE_BUFFER_SIZE];
}
