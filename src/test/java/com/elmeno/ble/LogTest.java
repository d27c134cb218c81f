/*
 * Tests that LogUtil lines reach log.txt under NlsReportHelper's log path only while saving is
 * enabled. It then checks that sendLog shares that file through a chooser wrapping an ACTION_SEND
 * intent. The stream URI must use the file_provider authority with the log/log.txt path.
 */
package com.elmeno.ble;

import static com.elmeno.ble.Badge.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Test
    public void savedLogIsWrittenAndSharedThroughTheFileProvider() throws Exception {
        Badge.reset();
        new ElmenoBLE(app());
        File log = new File(NlsReportHelper.getInstance().getLogPath(), "log.txt");
        NlsReportHelper.getInstance().setSaveLogEnable(true);
        LogUtil.i("saved line");
        NlsReportHelper.getInstance().setSaveLogEnable(false);
        LogUtil.e("not saved");
        // The file is read after both calls, so the line logged once saving was off must be
        // absent.
        String saved = new String(Files.readAllBytes(log.toPath()));
        assertTrue(saved.contains("saved line"));
        assertFalse(saved.contains("not saved"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NlsReportHelper.getInstance().sendLog(activity);
        // The started activity is a chooser, and the ACTION_SEND intent sits inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.elmeno.ble.file_provider/log/log.txt", uri.toString());
    }
}
