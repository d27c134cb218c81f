/*
 * Tests BluetoothScanner.startFirmwareUpgrade against a connected Badge whose answer function
 * plays the badge's side of the upgrade. A firmware file's first line names the device, "Badge"
 * here, and a file that names another device is refused before any write. A .zip goes to
 * DfuService after an @WLSOTA command, while a .bin is sent to the badge itself. Results are read
 * from the listener events in heard, the badge's recorded writes and the reflected cpuupdating
 * flag.
 */
package com.elmeno.ble;

import static com.elmeno.ble.Badge.app;
import static com.elmeno.ble.Badge.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elmeno.post.BluetoothScanner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> heard = new ArrayList<>();
    private Badge badge;
    private BluetoothScanner scanner;

    /**
     * Writes are cleared after the connection settles, so later assertions index only the writes
     * the upgrade makes.
     */
    private void connect(int batteryLevel) {
        Badge.reset();
        badge = new Badge(batteryLevel);
        Badge.service();
        BluetoothLeService.setConnectedmac(Badge.MAC, app());
        scanner = new BluetoothScanner(app(), (action, data) -> heard.add(action + "=" + data));
        scanner.startService();
        idle();
        badge.connect();
        idle();
        badge.writes.clear();
    }

    /**
     * ISO-8859-1 writes each char below 256 as one byte of the same value. The file size is then
     * exactly the string length, for example 6 header bytes plus 300 body bytes.
     */
    private String firmware(String name, String content) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content.getBytes("ISO-8859-1"));
        return file.getPath();
    }

    /**
     * Reads the library's private static cpuupdating flag, which the refusal test polls until it
     * is false.
     */
    private static boolean upgrading() {
        return ReflectionHelpers.getStaticField(BleUpdate.class, "cpuupdating");
    }

    @Test
    public void lowBatteryAborts() throws Exception {
        // A level of 29 must abort with the battery message before a single write reaches the
        // badge.
        connect(29);
        scanner.startFirmwareUpgrade(firmware("app.bin", "Badge\nabc"));
        idle();
        assertEquals("ACTION_UPDATE_ABORTED=The battery is too low.", heard.get(heard.size() - 1));
        assertTrue(badge.writes.isEmpty());
    }

    @Test
    public void noBatteryLevelAborts() throws Exception {
        // A level of 0 is treated like a missing level and aborts with the same message.
        connect(0);
        scanner.startFirmwareUpgrade(firmware("app.bin", "Badge\nabc"));
        idle();
        assertEquals("ACTION_UPDATE_ABORTED=The battery is too low.", heard.get(heard.size() - 1));
    }

    @Test
    public void badgeNotEnteringTheUpgradeAborts() throws Exception {
        connect(80);
        // The badge acknowledges "?" with 0x06 instead of the 0x21 the .bin test sends, so it
        // never enters the upgrade. The abort arrives with null data within idleUntil's ten
        // seconds.
        badge.answer = written -> "?".equals(Badge.command(written)) ? new byte[]{0x06} : null;
        scanner.startFirmwareUpgrade(firmware("app.bin", "Badge\nabc"));
        Badge.idleUntil(() -> heard.contains("ACTION_UPDATE_ABORTED=null"));
        assertEquals("ACTION_UPDATE_ABORTED=null", heard.get(heard.size() - 1));
    }

    @Test
    public void zipGoesToTheDfuService() throws Exception {
        connect(80);
        String zip = firmware("app.zip", "PK");
        scanner.startFirmwareUpgrade(zip);
        // @WLSOTA is written during the startFirmwareUpgrade call itself, before any looper
        // idling.
        assertEquals("@WLSOTA", Badge.command(badge.lastWrite()));
        Intent started = shadowOf(app()).getNextStartedService();
        // Earlier started services, such as the one startService launched, are skipped until the
        // DfuService start is found.
        while (!started.getComponent().getClassName().equals(DfuService.class.getName())) {
            started = shadowOf(app()).getNextStartedService();
        }
        assertEquals(DfuService.class.getName(), started.getComponent().getClassName());
        // The DFU address differs from Badge.MAC only in its last byte, 22 becoming 23.
        assertEquals("C4:82:3F:00:11:23", started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(zip, started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));

        // Stands in for DfuService's progress broadcast for that address, which the scanner must
        // pass on as ACTION_UPDATE_PROGRESSCHANGED=42.
        Intent progress = new Intent(DfuBaseService.BROADCAST_PROGRESS);
        progress.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "C4:82:3F:00:11:23");
        progress.putExtra(DfuBaseService.EXTRA_DATA, 42);
        LocalBroadcastManager.getInstance(app()).sendBroadcast(progress);
        idle();
        assertTrue(heard.toString(), heard.contains("ACTION_UPDATE_PROGRESSCHANGED=42"));
    }

    @Test
    public void binUpgradesTheCpuWithProgress() throws Exception {
        connect(80);
        final boolean[] enteringUpgrade = {false};
        // "?" gets 0x21 and arms the flag, and the next empty write gets 0x06 and disarms it.
        // Every other write gets an empty reply, which is still notified because only null
        // suppresses a reply.
        badge.answer = written -> {
            if ("?".equals(Badge.command(written))) {
                enteringUpgrade[0] = true;
                return new byte[]{0x21};
            }
            if (written.length == 0 && enteringUpgrade[0]) {
                enteringUpgrade[0] = false;
                return new byte[]{0x06};
            }
            return new byte[0];
        };
        StringBuilder body = new StringBuilder();
        // The 300 chars run 0 to 250, then 0 to 48. 300 is 0x12C, the length checked in write 3,
        // so the "Badge" line is not counted.
        for (int i = 0; i < 300; i++) {
            body.append((char) (i % 251));
        }
        scanner.startFirmwareUpgrade(firmware("app.bin", "Badge\n" + body));
        Badge.idleUntil(() -> heard.contains("ACTION_UPDATE_COMPLETED=null"));
        assertTrue(heard.toString(), heard.contains("ACTION_UPDATE_COMPLETED=null"));
        assertTrue(heard.toString(), heard.contains("ACTION_UPDATE_PROGRESSCHANGED=41"));
        assertTrue(heard.toString(), heard.contains("ACTION_UPDATE_PROGRESSCHANGED=98"));
        // Write 2 carries the "???" command, and hex chars 12 to 20 of write 3's data field hold
        // the body length 0000012C.
        assertEquals("???", Badge.command(badge.writes.get(2)));
        assertEquals("0000012C", Badge.field(badge.writes.get(3)).substring(12, 20));
    }

    @Test
    public void otherDeviceNameIsRefused() throws Exception {
        connect(80);
        // After "Scanner" the flag is polled for up to five seconds. lastWrite is null because no
        // write follows the cleared connection writes.
        scanner.startFirmwareUpgrade(firmware("app.bin", "Scanner\nabc"));
        for (int i = 0; i < 500 && upgrading(); i++) {
            Thread.sleep(10);
        }
        assertFalse(upgrading());
        assertNull(badge.lastWrite());
    }
}
