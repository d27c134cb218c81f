/*
 * Keeps one process-wide instance that records the app context and log directory, switches
 * LogUtil's file logging on or off, and offers the saved log file through a share chooser. init
 * must run first, because file logging and sending read the path and context it sets.
 */
package com.elmeno.ble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

public class NlsReportHelper {

    private static final String TAG = "NlsReportHelper";

    private Context mContext;

    private boolean isInit;

    private String logPath;

    private NlsReportHelper() {
    }

    /**
     * The holder class loads on the first getInstance call, so the instance is created lazily, and
     * the JVM makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final NlsReportHelper INSTANCE = new NlsReportHelper();
    }

    public static NlsReportHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void init(Context context) {
        if (context == null) {
            LogUtil.e(TAG, "NlsReportHelper init fail");
            return;
        }
        // Only the first non-null context counts, and later calls keep the first path and context.
        if (!isInit) {
            isInit = true;
            mContext = context.getApplicationContext();
            // The trailing separator lets LogUtil append "log.txt" directly, giving <files
            // dir>/log/log.txt.
            logPath = mContext.getFilesDir() + File.separator + "log" + File.separator;
        }
    }

    public void setSaveLogEnable(boolean enabled) {
        LogUtil.savelog = enabled;
    }

    public String getLogPath() {
        return logPath;
    }

    private void sendTargetLog(Activity from, String dirPath, String targetLogName) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("application/octet-stream");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Elmeno-ble-sdk log");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File file = new File(dirPath + "/" + targetLogName);
            if (!file.exists()) {
                Log.e(TAG, "file not found");
                return;
            } else {
                emailIntent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                // From Android N on, getUriForFile builds a content URI and fails unless a
                // provider with authority "<package>.file_provider" covers this directory.
                emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".file_provider", file));
            }
        } else {
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + dirPath + "/" + targetLogName));
        }
        from.startActivityForResult(Intent.createChooser(emailIntent, "Please select an app to send log"), 0);
    }

    public void sendLog(Activity from) {
        sendTargetLog(from, getLogPath(), "log.txt");
    }

}
