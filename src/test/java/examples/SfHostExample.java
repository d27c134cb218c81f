/*
 * Plays the SF host's part in full against a simulated Badge. The IScannerImpl plug-in makes the
 * pairing QR code, the test decodes it and the badge advertises the name it holds. IDeviceImpl
 * then connects, exchanges a request and reply, runs findDevice and handles a battery query
 * broadcast. A registered receiver prints the scan-result and battery broadcasts the plug-in sends
 * back.
 */
package examples;

import static com.elmeno.ble.Badge.app;
import static com.elmeno.ble.Badge.idle;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import com.elmeno.IDeviceImpl;
import com.elmeno.IScannerImpl;
import com.elmeno.badgeservice.PairingCodeTest;
import com.elmeno.ble.Badge;
import com.elmeno.ble.StrUtil;
import com.sf.wear.device.IDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SF host's part: it loads the plug-in, shows the pairing code and talks to the badge. */
@RunWith(RobolectricTestRunner.class)
public class SfHostExample {
    @Test
    public void run() throws Exception {
        Badge.reset();
        // The manufacturer is set before IScannerImpl and IDeviceImpl are built, so they see "sf"
        // from the start.
        StrUtil.MANUFACTURER = "sf";
        // The GPS provider is switched on in the shadow LocationManager before any scanning
        // starts.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Badge badge = new Badge(64);
        Badge.service();
        IntentFilter filter = new IntentFilter("sf.action.SCAN_CODE_RESULT");
        filter.addAction("sf.action.BLUETOOTH_BATTERY_CHANGE");
        app().registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                System.out.println("host: " + intent.getAction() + " " + intent.getExtras());
            }
        }, filter, Context.RECEIVER_EXPORTED);

        IScannerImpl scanner = new IScannerImpl();
        IDeviceImpl device = new IDeviceImpl();
        scanner.init(app(), (found, vendor) -> System.out.println("host: target found " + found.getAddress()));
        device.init(app());
        // A one-element array lets the lambda hand the text back; code[0] is read on the very next
        // line, so the bitmap callback must run synchronously.
        final String[] code = new String[1];
        scanner.generateQrCodeBitmap(300, 300, bitmap -> code[0] = decode(bitmap));
        System.out.println("host: pairing code " + code[0]);

        // the badge reads the code and advertises its search name; the OS bonds it
        String name = code[0].substring(code[0].indexOf("/b/") + 3, code[0].length() - 1);
        Badge.advertiseName(badge.device, name);
        Badge.bonded(badge.device);

        device.connect(badge.device, new IDevice.ConnectListener() {
            public void onStart() { System.out.println("host: connecting"); }
            public void onConnect(BluetoothDevice d) { System.out.println("host: connected " + d.getAddress()); }
            public void onDisconnect(BluetoothDevice d) { System.out.println("host: disconnected"); }
            public void onError(int code, String message) { System.out.println("host: error " + message); }
        }, "host", false);
        idle();
        badge.connect();
        // The badge answers only while sendAndReceive runs, and the answer is cleared on the next
        // line, so the reply must arrive within that call.
        badge.answer = w -> Badge.packet(1, 1, "020130303030" + "4F4B" + "063B03", 11);
        device.sendAndReceive(new byte[]{0x10, 0x20}, (status, data) -> System.out.println("host: reply " + new String(data)));
        badge.answer = w -> null;
        device.findDevice();
        System.out.println("badge received: " + Badge.command(badge.lastWrite()));
        // This broadcast asks for the battery level, and the idle() after it lets the resulting
        // battery broadcast reach the receiver.
        app().sendBroadcast(new Intent("sf.action.BLUETOOTH_QUERY_BATTERY"));
        idle();
        scanner.destroy();
        device.release();
    }

    /**
     * The checked exceptions from decoding are wrapped, so this can be called from the bitmap
     * callback lambda.
     */
    private static String decode(android.graphics.Bitmap bitmap) {
        try {
            return PairingCodeTest.decode(bitmap).getText();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
