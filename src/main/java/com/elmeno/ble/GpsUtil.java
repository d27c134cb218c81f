/*
 * Checks whether location is on through either the GPS provider or the network provider.
 */
package com.elmeno.ble;

import android.content.Context;
import android.location.LocationManager;

public class GpsUtil {
    /**
     * True when GPS or network location is enabled.
     */
    public static boolean isOPen(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // If there is no location service, location counts as off.
        if (locationManager == null) {
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
