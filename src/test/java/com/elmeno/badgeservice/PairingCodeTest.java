/*
 * Decodes the pairing images with ZXing and checks their symbology and text. The images are Data
 * Matrix and Code 128 from ElmenoBLE for a given address and a QR code for the phone. Two more are
 * the Data Matrix images shown by BluetoothScanner and by the plug-in scanner, which use the
 * phone's own address.
 */
package com.elmeno.badgeservice;

import static com.elmeno.ble.Badge.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;

import com.elmeno.IScannerImpl;
import com.elmeno.ble.Badge;
import com.elmeno.ble.ElmenoBLE;
import com.elmeno.post.BluetoothScanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingCodeTest {
    /**
     * Expected pairing text for the address set in setUp: the address without colons, a literal
     * '|', then four varying letters or digits.
     */
    private static final String PAIRING = "@SETUPE1;WLSSBI112233445566\\|[A-Za-z0-9]{4}";

    @Before
    public void setUp() {
        Badge.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("11:22:33:44:55:66");
    }

    /**
     * Copies ARGB pixels into a luminance source, binarizes them and tries every format; ZXing
     * throws NotFoundException when it finds no symbol. SfPluginTest reuses this.
     */
    public static Result decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
    }

    private static void assertCode(BarcodeFormat format, String pattern, Bitmap bitmap) throws Exception {
        Result result = decode(bitmap);
        assertEquals(format, result.getBarcodeFormat());
        // The decoded text is the failure message, so a mismatch shows what was read.
        assertTrue(result.getText(), result.getText().matches(pattern));
    }

    @Test
    public void dataMatrixOfTheGivenMac() throws Exception {
        assertCode(BarcodeFormat.DATA_MATRIX, "@SETUPE1;WLSSBIAABBCCDDEEFF\\|[A-Za-z0-9]{4}",
                new ElmenoBLE(app()).getDMBMP("AA:BB:CC:DD:EE:FF"));
    }

    @Test
    public void code128OfTheGivenMac() throws Exception {
        assertCode(BarcodeFormat.CODE_128, "@SETUPE1;WLSSBIAABBCCDDEEFF\\|[A-Za-z0-9]{4}",
                new ElmenoBLE(app()).getCode128BMP("AA:BB:CC:DD:EE:FF"));
    }

    @Test
    public void qrOfThePhoneModelAndMac() throws Exception {
        // The QR holds the device model (robolectric under Robolectric), /b/, the last three
        // address bytes and six varying characters, all in brackets.
        assertCode(BarcodeFormat.QR_CODE, "\\[robolectric/b/445566:[A-Za-z0-9]{6}\\]",
                new com.sf.ble.ElmenoBLE(app()).getQRBMP("11:22:33:44:55:66"));
    }

    @Test
    public void startScannerConnectShowsThePhonesMac() throws Exception {
        assertCode(BarcodeFormat.DATA_MATRIX, PAIRING,
                new BluetoothScanner(app(), (action, data) -> { }).startScannerConnect());
    }

    @Test
    public void elmenoPluginShowsDataMatrixAndScans() throws Exception {
        final Bitmap[] shown = new Bitmap[1];
        IScannerImpl scanner = new IScannerImpl();
        scanner.init(app(), (device, vendor) -> { });
        scanner.generateQrCodeBitmap(300, 300, bitmap -> shown[0] = bitmap);
        // The image must be scaled to the requested 300-pixel width, and showing it must start
        // exactly one LE scan, which destroy stops.
        assertEquals(300, shown[0].getWidth());
        assertCode(BarcodeFormat.DATA_MATRIX, PAIRING, shown[0]);
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
        scanner.destroy();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }
}
