/*
 * Mirrors each message to logcat and, when saving is on, appends it with a timestamp to log.txt in
 * the directory NlsReportHelper reports. Each level method writes to the file first, then calls
 * the matching android.util.Log method with the given tag or the fixed default tag.
 */
package com.elmeno.ble;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {
    private final static String TAG = "=NlsBleSdk=";

    /**
     * This is a global switch read on every write and set through
     * NlsReportHelper.setSaveLogEnable. While it is false, no file is touched.
     */
    public static boolean savelog = false;

    private static int LOG_MAXLENGTH = 2000;

    public static void d(String tag, String msg) {
        // The file line holds only the message, so the tag appears only in logcat.
        writeLog2File(msg);
        try {
            Log.d(tag, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void i(String tag, String msg) {
        writeLog2File(msg);
        try {
            Log.i(tag, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void e(String tag, String msg) {
        writeLog2File(msg);
        try {
            Log.e(tag, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    private static void writeLog2File(String message) {
        if (!savelog) return;
        try {
            final String logDirPath = NlsReportHelper.getInstance().getLogPath();
            final String logFilePath = logDirPath + "log.txt";
            // Until NlsReportHelper.init has run, the directory path is null, so messages go to
            // logcat only.
            if (TextUtils.isEmpty(logDirPath)) {
                Log.d(TAG, "logDirPath is empty");
                return;
            }
            File logDir = new File(logDirPath);
            if (!logDir.exists()) {
                boolean ret = logDir.mkdirs();
                Log.d(TAG, "mkdirs ret = " + ret);
            }
            File logFile = new File(logFilePath);
            if (!logFile.exists()) {
                boolean ret = logFile.createNewFile();
                Log.d(TAG, "createNewFile ret = " + ret);
            }
            if (!logFile.exists()) {
                Log.d(TAG, "no found file");
                return;
            }
            // set format
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date = dateFormat.format(new Date());
            // Append mode adds one line per call after the earlier ones, and the writer is closed
            // again after each message.
            try (FileWriter fw = new FileWriter(logFilePath, true)) {
                fw.write(date + "  " + message + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
