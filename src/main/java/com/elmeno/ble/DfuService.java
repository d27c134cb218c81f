package com.elmeno.ble;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // no activity is opened from the update notification
        return null;
    }

    /**
     * Returning true makes the DFU library emit its verbose debug logging.
     */
    @Override
    protected boolean isDebug() {
        return true;
    }
}
