/*
 * Runs BluetoothScanner against a simulated Badge under Robolectric. The badge is marked as paired
 * earlier, and then the scanner starts and the badge connects. The badge sends a scanned code, and
 * the scanner asks for the battery level and sends a beep. The listener prints each event, and
 * idle() follows most steps.
 */
package examples;

import static com.elmeno.ble.Badge.app;
import static com.elmeno.ble.Badge.idle;

import com.elmeno.ble.Badge;
import com.elmeno.ble.BluetoothLeService;
import com.elmeno.post.BluetoothScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An app's use of BluetoothScanner, with Robolectric as the host and the badge. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothScannerExample {
    @Test
    public void run() {
        Badge.reset();
        Badge badge = new Badge(76);
        Badge.service();
        BluetoothLeService.setConnectedmac(Badge.MAC, app()); // a badge paired earlier

        BluetoothScanner scanner = new BluetoothScanner(app(),
                (action, data) -> System.out.println("listener: " + action + " " + data));
        scanner.startService();
        idle();
        badge.connect();
        idle();
        badge.notify("6901234567892".getBytes()); // the badge scans a code
        idle();
        scanner.getBatteryLevel();
        idle();
        scanner.beep(100, 50, 2);
        // This is read right after beep with no idle() in between, so the beep's write must
        // already have reached the badge.
        System.out.println("badge received: " + Badge.command(badge.lastWrite()));
        badge.disconnect();
        idle();
    }
}
