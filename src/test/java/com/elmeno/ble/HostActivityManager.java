package com.elmeno.ble;

import android.app.ActivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The Android host's ActivityManager hands out its running services as an ArrayList, as a device does.
 */
@Implements(ActivityManager.class)
public class HostActivityManager extends ShadowActivityManager {
    @Implementation
    @Override
    protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
        // Copies the shadow's running-service list into a new ArrayList, so callers always receive
        // that type.
        return new ArrayList<>(super.getRunningServices(maxNum));
    }
}
