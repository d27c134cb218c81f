/*
 * Implements IScanner by building a code image of the local MAC address and then starting a scan,
 * choosing between two ElmenoBLE classes by StrUtil.MANUFACTURER. init stores the context and the
 * state listener and caches the screen height. generateQrCodeBitmap creates the scanner object,
 * hands the image scaled by zoomImage to the listener, and starts scanning. destroy stops the scan
 * and clears the static listener. The listener and the height are static, so the static getters
 * share them with other code.
 */
package com.elmeno;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.elmeno.badgeservice.BadgeService;
import com.elmeno.ble.BluetoothUtils;
import com.elmeno.ble.LogUtil;
import com.elmeno.ble.StrUtil;
import com.sf.ble.ElmenoBLE;
import com.sf.wear.scanner.IScanner;

/**
 * Holds whichever scanner class matches StrUtil.MANUFACTURER. Any other value leaves mElmenoBLE
 * null, so no scan is started.
 */
public class IScannerImpl implements IScanner {

    private Context context;
    String TAG = "IScannerImpl";
    QrCodeListener listener = null;
    private Object mElmenoBLE;
    /**
     * Static so other classes can read it through getStateListener; init sets it and destroy
     * clears it.
     */
    private static IScanner.ScannerStateListener stateListener = null;
    private static int screenHeight = 0;
    private static int screenWidth = 0;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    @Override
    public void init(Context context, ScannerStateListener listener) {
        LogUtil.d(TAG, "IScannerImpl init");
        // Only the height is cached here.
        screenHeight = StrUtil.getScreenHeight(context);
        BadgeService.init();
        stateListener = listener;
        this.context = context;
    }
    /**
     * Returns the height cached by init whatever the rotation, and 0 before init has run.
     */
    public static int getScreenHeight(int rotation) {
        return screenHeight;
    }

    public static ScannerStateListener getStateListener() {
        return stateListener;
    }

    @Override
    public void generateQrCodeBitmap(int width, int height, QrCodeListener listener) {
        LogUtil.d(TAG, "IScannerImpl generateQrCodeBitmap");
        this.listener = listener;
        try {
            Bitmap encodeBitmap = null;

            // "sf" builds a QR bitmap and "elmeno" builds a DataMatrix bitmap, both encoding the
            // local MAC.
            if (StrUtil.MANUFACTURER.equals("sf")) {
                // Each call builds a fresh scanner object for the current manufacturer.
                mElmenoBLE = new ElmenoBLE(context);
                String mac=BluetoothUtils.getMac();
                encodeBitmap= ((ElmenoBLE)mElmenoBLE).getQRBMP(mac);
            } else if (StrUtil.MANUFACTURER.equals("elmeno")) {
                mElmenoBLE = new com.elmeno.ble.ElmenoBLE(context);
                String mac=BluetoothUtils.getMac();
                encodeBitmap= ((com.elmeno.ble.ElmenoBLE)mElmenoBLE).getDMBMP(mac);
            }
            // With neither manufacturer, encodeBitmap stays null and zoomImage throws on it. The
            // catch below absorbs this, so the listener gets no callback and no scan starts.
            if (listener != null) {
                listener.onQrCodeGenerateSuccess(zoomImage(encodeBitmap,width,height));
            }

            // Scanning starts only after the listener has received the image.
            if (mElmenoBLE != null) {
                if (StrUtil.MANUFACTURER.equals("sf")) {
                    ((ElmenoBLE)mElmenoBLE).startscan();
                } else if (StrUtil.MANUFACTURER.equals("elmeno")) {
                    ((com.elmeno.ble.ElmenoBLE)mElmenoBLE).startscan();
                }
            }




        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // 缩放图片  
    public static Bitmap zoomImage(Bitmap bgimage, double newWidth,
                                   double newHeight) {
        // 获取这个图片的宽和高  
        float width = bgimage.getWidth();
        float height = bgimage.getHeight();
        // 创建操作图片用的matrix对象  
        Matrix matrix = new Matrix();
        // 计算宽高缩放率  
        float scaleWidth = ((float) newWidth) / width;
        // Each scale factor is target over source for its axis. A 200x100 image asked for 400x400
        // gets 2.0 and 4.0, so the aspect ratio is not kept.
        float scaleHeight = ((float) newHeight) / height;
        // 缩放图片动作  
        matrix.postScale(scaleWidth, scaleHeight);
        // The true flag turns on bilinear filtering while scaling.
        Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width,
                (int) height, matrix, true);
        return bitmap;
    }


    @Override
    public void destroy() {
        LogUtil.d(TAG, "IScannerImpl destroy");
        if (mElmenoBLE != null) {
            // The same MANUFACTURER check as in generateQrCodeBitmap picks the cast for stopscan.
            if (StrUtil.MANUFACTURER.equals("sf")) {
                ((ElmenoBLE)mElmenoBLE).stopscan();
            } else if (StrUtil.MANUFACTURER.equals("elmeno")) {
                ((com.elmeno.ble.ElmenoBLE)mElmenoBLE).stopscan();
            }
        }

        // Clearing the static listener makes getStateListener return null until init runs again;
        // mElmenoBLE is kept.
        stateListener = null;
    }

}
