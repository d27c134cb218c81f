/*
 * Callback through which a scanner reports an action name with its data.
 */
package com.elmeno.ble;

public interface ScannerListener {
    void onScannerAction(String action, String data);
}
