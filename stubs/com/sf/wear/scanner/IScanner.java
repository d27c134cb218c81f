/*
 * Stand-in for the SF host app's wearable SDK interface that loads this plug-in; the host is not
 * served by any registry. Only the members the plug-in uses.
 */
package com.sf.wear.scanner;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;

public interface IScanner {
    void init(Context context, ScannerStateListener listener);

    void generateQrCodeBitmap(int width, int height, QrCodeListener listener);

    void destroy();

    interface ScannerStateListener {
        void onTargetDeviceFound(BluetoothDevice device, String vendor);
    }

    interface QrCodeListener {
        void onQrCodeGenerateSuccess(Bitmap bitmap);
    }
}
