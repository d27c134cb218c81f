package com.elmeno.post;

import static com.elmeno.ble.Badge.app;
import static com.elmeno.ble.Badge.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;

import com.elmeno.ble.Badge;
import com.elmeno.ble.BluetoothLeService;
import com.elmeno.ble.BluetoothUtils;
import com.elmeno.ble.ElmenoBLE;
import com.elmeno.ble.NlsBleDeviceInfo;
import com.elmeno.ble.ScannerListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScannerTest {
    private final List<String> heard = new ArrayList<>();
    private final ScannerListener listener = (action, data) -> heard.add(action + "=" + data);
    private Badge badge;
    private BluetoothScanner scanner;

    @Before
    public void setUp() {
        Badge.reset();
        badge = new Badge(80);
        Badge.service();
        BluetoothLeService.setConnectedmac(Badge.MAC, app());
        scanner = new BluetoothScanner(app(), listener);
    }

    private void connected() {
        scanner.startService();
        idle();
        badge.connect();
        idle();
    }

    @Test
    public void startServiceConnectsTheSavedBadge() {
        List<Intent> states = Badge.record("com.elmeno.ble.action.CONNECTION_STATE_CHANGED");
        connected();
        badge.disconnect();
        idle();
        assertTrue(heard.toString(), heard.contains("SERVICE_STATE=1"));
        assertEquals("SERVICE_STATE=0", heard.get(heard.size() - 1));
        NlsBleDeviceInfo info = states.get(0).getParcelableExtra("com.elmeno.ble.extra.DEVICE_INFO");
        assertEquals(Badge.MAC, info.getAddress());
        assertEquals(1, info.getConnectionState());
    }

    @Test
    public void serviceStopsWithoutASavedBadge() {
        BluetoothLeService.setConnectedmac("", app());
        scanner.startService();
        idle();
        assertTrue(scanner.stopService());
    }

    @Test
    public void scanDataReachesTheListenerAndBroadcast() {
        List<Intent> data = Badge.record("com.elmeno.ble.action.SCAN_DATA");
        connected();
        badge.notify("6901234567892".getBytes());
        idle();
        assertTrue(heard.contains("SCAN_DATA=6901234567892"));
        assertEquals("6901234567892", data.get(0).getStringExtra("com.elmeno.ble.extra.DATA"));
    }

    @Test
    public void batteryLevelIsRead() {
        List<Intent> levels = Badge.record("com.elmeno.ble.action.BATTERY_LEVEL");
        connected();
        scanner.getBatteryLevel();
        idle();
        assertTrue(heard.contains("BatteryLevel=80"));
        assertEquals("80", levels.get(0).getStringExtra("com.elmeno.ble.extra.DATA"));
    }

    @Test
    public void commandsReachTheBadgeFramed() {
        connected();
        scanner.beep(100, 50, 2);
        assertEquals("#BEEPON100F50T2V", Badge.command(badge.lastWrite()));
        assertEquals("TRUE", scanner.transCommand("5DCC0101"));
        assertEquals("5DCC0101", BluetoothUtils.bytesToHexString(badge.lastWrite()));

        badge.answer = w -> "@QRYPDN;QRYFWV;QRYBFW".equals(Badge.command(w))
                ? Badge.reply("@QRYPDNBadge;QRYFWVV2.1;QRYBFWBT1.3") : null;
        scanner.getVersion();
        idle();
        String version = "\u0002\u0001BadgeV2.1BT1.3\u0006;\u0003";
        assertTrue(heard.toString(), heard.contains("GET_VERSION=" + version));
        assertEquals(version, scanner.getVersion());
    }

    @Test
    public void configurationIsReadAndWritten() throws Exception {
        connected();
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        badge.notify("\u0002\u00010000@QRYSYS;WLSSBI0A\u0006;".getBytes());
        badge.notify("SCNMOD1\u0006,ENA0\u0006;AB\u0006,ENA1\u0006;\u0006;\u0003".getBytes());
        idle();
        String config = new String(Files.readAllBytes(new File(download, "config.xml").toPath()));
        assertTrue(config, config.contains("<Command CommandName=\"WLSSBI\" Value=\"0A\"/>"));
        assertTrue(config, config.contains("<Command CommandName=\"SCNMOD\" Value=\"1\"/>"));
        assertTrue(config, config.contains("<Command CommandName=\"SCNENA\" Value=\"0\"/>"));

        File xml = configToWrite();
        badge.answerDelay = 100;
        badge.answer = w -> new byte[]{0x06, 0x3B, 0x03};
        badge.writes.clear();
        scanner.UpgradeConfig(xml.getPath());
        Badge.idleUntil(() -> heard.contains("SET_XML_END=null"));
        assertTrue(heard.toString(), heard.contains("SET_XML_END=null"));
        assertEquals("@BEEPV00;BEEPV11;BEEPV22;BEEPV33;BEEPV44;BEEPV55", Badge.command(badge.writes.get(0)));
        assertEquals("@BEEPV66;BEEPV77", Badge.command(badge.writes.get(1)));
        assertEquals(2, badge.writes.size());
    }

    private static File configToWrite() throws Exception {
        File xml = new File(Environment.getExternalStorageDirectory(), "Download/set.xml");
        try (FileWriter writer = new FileWriter(xml)) {
            writer.write("<EzsySet DeviceType=\"Badge\">\n");
            for (int i = 0; i < 8; i++) {
                writer.write("<Command CommandName=\"BEEPV" + i + "\" Value=\"" + i + "\"/>\n");
            }
            writer.write("<Command CommandName=\"INTERF\" Value=\"1\"/>\n</EzsySet>");
        }
        return xml;
    }

    @Test
    public void configWriteEndsWhenTheBadgeDoesNotAcknowledge() throws Exception {
        connected();
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        badge.writes.clear();
        scanner.UpgradeConfig(configToWrite().getPath());
        Thread.sleep(6000);
        assertEquals(1, badge.writes.size());
        assertFalse(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getName().endsWith("SetXMLThread")));
    }

    @Test
    public void serviceConnectsAgainAfterItsClientUnbinds() {
        BluetoothLeService service = Badge.service();
        connected();
        Object first = badge.gatt;
        service.onUnbind(new Intent());
        assertTrue(service.connect(Badge.MAC));
        assertNotSame(first, badge.gatt);
    }

    /** The badge advertises the mac it read from the pairing code; waits until the library bonds it. */
    private static BluetoothDevice advertiseThePhonesMac(String address) throws InterruptedException {
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        Badge.advertise(found, thePhonesMac());
        return found;
    }

    private static byte[] thePhonesMac() {
        byte[] record = new byte[31];
        record[4] = (byte) 0xFF;
        System.arraycopy("112233445566".getBytes(), 0, record, 6, 12);
        return record;
    }

    @Test
    public void scanForThePhonesMacBondsTheBadge() throws Exception {
        List<Intent> bonds = Badge.record("com.elmeno.ble.action.BOND_STATE_CHANGED");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setAddress("11:22:33:44:55:66");
        assertNotNull(scanner.startScannerConnect());
        BluetoothDevice found = advertiseThePhonesMac("C4:82:3F:00:99:99");
        assertEquals("C4:82:3F:00:99:99", BluetoothLeService.getConnectedmac(app()));
        Badge.bonded(found);
        assertTrue(heard.contains("DEVICE_BONDED=C4:82:3F:00:99:99"));
        NlsBleDeviceInfo info = bonds.get(0).getParcelableExtra("com.elmeno.ble.extra.DEVICE_INFO");
        assertEquals(BluetoothDevice.BOND_BONDED, info.getBondState());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void elmenoBleScanBondsTheBadgeShownTheMac() throws Exception {
        List<Intent> bonded = Badge.record("com.elmeno.ble.bonded");
        ElmenoBLE ble = new ElmenoBLE(app());
        ble.getDMBMP("11:22:33:44:55:66");
        ble.startscan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        Badge.bonded(adapter.getRemoteDevice("00:11:22:33:44:55"));
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        BluetoothDevice found = advertiseThePhonesMac("C4:82:3F:00:99:98");
        shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(found));
        scan.onLeScan(found, -40, thePhonesMac());
        Thread.sleep(300);
        assertEquals(BluetoothDevice.BOND_BONDED, found.getBondState());
        Badge.bonded(found);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("C4:82:3F:00:99:98", bonded.get(0).getStringExtra(ElmenoBLE.MAC));
        assertEquals("C4:82:3F:00:99:98", BluetoothLeService.getConnectedmac(app()));
        ble.destroy();
    }

    @Test(timeout = 30000)
    @Config(shadows = Badge.EnableRefused.class)
    public void scansStartWithoutWaitingForARefusedBluetooth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertNotNull(scanner.startScannerConnect());
        new ElmenoBLE(app()).startscan();
    }

    @Test
    public void connectBleBondsTheGivenAddress() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:82:3F:00:77:77");
        shadowOf(device).setCreatedBond(true);
        assertTrue(scanner.connectBle("C4:82:3F:00:77:77"));
        for (int i = 0; i < 500 && device.getBondState() != BluetoothDevice.BOND_BONDED; i++) {
            Thread.sleep(10);
        }
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        assertEquals("C4:82:3F:00:77:77", BluetoothLeService.getConnectedmac(app()));
    }
}
