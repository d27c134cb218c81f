package com.elmeno.badgeservice;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;

import com.elmeno.ble.ElmenoBLE;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingCodeTest {
    static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void dataMatrix() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String text = decode(new ElmenoBLE(app).getDMBMP("AA:BB:CC:DD:EE:FF"));
        System.out.println(text);
        assertTrue(text, text.matches("@SETUPE1;WLSSBIAABBCCDDEEFF\\|[A-Za-z0-9]{4}"));
    }
}
