/*
 * Robolectric tests of the plug-in as the host app uses it, through IScannerImpl, IDeviceImpl and
 * ElmenoBLE, against a simulated badge from the Badge helper. Each test starts from Badge.reset
 * with the variant set to sf and the phone's address fixed. The tests then drive Bluetooth and
 * location through shadows and wait for queued work with idle. They check listener calls, recorded
 * broadcasts, bond states and LE scan callbacks.
 */
package com.elmeno;

import static com.elmeno.ble.Badge.app;
import static com.elmeno.ble.Badge.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;

import com.elmeno.badgeservice.PairingCodeTest;
import com.elmeno.ble.Badge;
import com.elmeno.ble.BluetoothLeService;
import com.elmeno.ble.BluetoothUtils;
import com.elmeno.ble.Command;
import com.elmeno.ble.StrUtil;
import com.sf.ble.ElmenoBLE;
import com.sf.wear.device.IDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SfPluginTest {
    /**
     * Listener calls in the order they arrive; JUnit makes a new instance for each test, so the
     * list starts empty.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        Badge.reset();
        StrUtil.MANUFACTURER = "sf";
        // A fixed adapter address makes the pairing code predictable.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("11:22:33:44:55:66");
    }

    @Test
    public void scannerShowsQrBondsTheAdvertisingBadgeAndReportsItsConnection() throws Exception {
        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Location must be on, otherwise the scanner waits before starting its LE scan, as the
        // second test shows.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Badge.service();
        List<Intent> states = Badge.record("sf.action.BLUETOOTH_CONNECT_STATE_CHANGE");
        final Bitmap[] shown = new Bitmap[1];
        IScannerImpl scanner = new IScannerImpl();
        scanner.init(app(), (device, vendor) -> heard.add(device.getAddress() + "/" + vendor));
        scanner.generateQrCodeBitmap(300, 300, bitmap -> shown[0] = bitmap);
        String qr = PairingCodeTest.decode(shown[0]).getText();
        // The search name is the text between "/b/" and the final character, e.g.
        // [model/b/445566:Ab12Cd] gives 445566:Ab12Cd.
        String searchName = qr.substring(qr.indexOf("/b/") + 3, qr.length() - 1);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice badge = adapter.getRemoteDevice(Badge.MAC);
        // The badge advertises that name and then bonds, after which exactly one discovery call,
        // with vendor elmeno, must have been made.
        Badge.advertiseName(badge, searchName);
        Badge.bonded(badge);
        assertEquals("[" + Badge.MAC + "/elmeno]", heard.toString());

        Intent connected = new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        connected.putExtra(BluetoothDevice.EXTRA_DEVICE, badge);
        connected.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothProfile.STATE_CONNECTED);
        // The system connection broadcast must turn into a host broadcast with CONNECT_STATE 1 and
        // IS_RECONNECT false.
        app().sendBroadcast(connected);
        idle();
        assertEquals(1, states.get(0).getIntExtra("CONNECT_STATE", -1));
        assertFalse(states.get(0).getBooleanExtra("IS_RECONNECT", true));
        scanner.destroy();
        // destroy must unregister the LE scan callback.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    /**
     * The timeout catches the final startscan if it blocks on the disabled adapter.
     */
    @Test(timeout = 30000)
    @Config(shadows = Badge.EnableRefused.class)
    public void scanWaitsForLocationOffTheMainThreadAndNotForARefusedBluetooth() throws Exception {
        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ElmenoBLE ble = new ElmenoBLE(Robolectric.buildActivity(Activity.class).setup().get());
        ble.startscan();
        // Accepting the dialog and idling the main looper must not start a scan while both
        // providers are off.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Polls for up to 500 × 10 ms = 5 s, because the scan starts from another thread once GPS
        // turns on; the test sleeps rather than idling the looper.
        for (int i = 0; i < 500 && shadowOf(adapter).getLeScanCallbacks().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        ble.stopscan();

        // With Bluetooth off and enabling refused by the shadow, startscan must return instead of
        // waiting.
        shadowOf(adapter).setEnabled(false);
        ble.startscan();
    }

    @Test
    public void failedConnectIsNotConnectedAndDisconnectUnpairsWithoutTheService() {
        // Clearing the static service makes connect fail, while disconnect must still drop the
        // bond.
        ReflectionHelpers.setStaticField(IDeviceImpl.class, "mBluetoothLeService", null);
        Badge badge = new Badge(80);
        shadowOf(badge.device).setBondState(BluetoothDevice.BOND_BONDED);
        IDeviceImpl device = new IDeviceImpl();
        device.connect(badge.device, null, "tag", false);
        assertFalse(device.isConnected());
        device.disconnect();
        assertEquals(BluetoothDevice.BOND_NONE, badge.device.getBondState());
    }

    @Test
    public void deletingAnotherMacKeepsTheLastSavedOne() {
        // After saving A then B, then deleting B and an unknown C, A must remain stored under
        // bondedMAC in the info preferences.
        com.sf.ble.BluetoothUtils.setBondedMac(app(), "A");
        com.sf.ble.BluetoothUtils.setBondedMac(app(), "B");
        com.sf.ble.BluetoothUtils.delBondedMac(app(), "B");
        com.sf.ble.BluetoothUtils.delBondedMac(app(), "C");
        assertEquals("A", app().getSharedPreferences("info", Context.MODE_PRIVATE).getString("bondedMAC", null));
    }

    @Test
    public void deviceConnectsSendsReceivesFindsReportsBatteryAndDisconnects() throws Exception {
        Badge badge = new Badge(80);
        Badge.service();
        shadowOf(badge.device).setBondState(BluetoothDevice.BOND_BONDED);
        // Marks the badge as the connected address before the device connects.
        BluetoothLeService.connectedmac = Badge.MAC;
        // Records scan-result and battery broadcasts in arrival order.
        List<Intent> results = Badge.record("sf.action.SCAN_CODE_RESULT", "sf.action.BLUETOOTH_BATTERY_CHANGE");
        IDeviceImpl device = new IDeviceImpl();
        device.init(app());
        device.connect(badge.device, new IDevice.ConnectListener() {
            public void onStart() { heard.add("start"); }
            public void onConnect(BluetoothDevice d) { heard.add("connect " + d.getAddress()); }
            public void onDisconnect(BluetoothDevice d) { heard.add("disconnect"); }
            public void onError(int code, String message) { heard.add("error " + message); }
        }, "tag", false);
        idle();
        badge.connect();
        // onStart then onConnect, with no error and no disconnect.
        assertEquals("[start, connect " + Badge.MAC + "]", heard.toString());
        assertTrue(device.isConnected());

        // The answer's data field is 020130303030, the hex of OK and 063B03: 6 + 2 + 3 = 11 bytes,
        // which is the total length passed in.
        badge.answer = w -> Badge.packet(1, 1, "020130303030" + BluetoothUtils.stringtoHex("OK") + "063B03", 11);
        final byte[][] received = new byte[1][];
        device.sendAndReceive(new byte[]{0x10, 0x20}, (status, data) -> received[0] = data);
        // The write's data field must be the sent bytes 10 20, and the callback must receive the
        // answer's payload, OK.
        assertEquals("1020", Badge.field(badge.lastWrite()));
        assertArrayEquals("OK".getBytes(), received[0]);
        final int[] writes = {0};
        // The first write gets the single byte 0x21 and later writes get nothing; the callback
        // must never run, and the badge must see exactly two writes.
        badge.answer = w -> writes[0]++ == 0 ? new byte[]{0x21} : null;
        device.sendAndReceive(new byte[]{0x30}, (status, data) -> heard.add("not called"));
        assertEquals(2, writes[0]);

        // The answer still returns null, so this callback must not run either.
        device.sendAndReceive(new byte[]{0x7A, 0x7B, 0, 0}, (status, data) -> heard.add("not called"));
        device.findDevice();
        assertEquals(Command.find_command, Badge.command(badge.lastWrite()));
        // The battery query must produce a battery broadcast with the simulated level 80; the scan
        // result is the first recorded broadcast.
        app().sendBroadcast(new Intent("sf.action.BLUETOOTH_QUERY_BATTERY"));
        idle();
        assertEquals("SF0123456789", results.get(0).getStringExtra("EXTRA_CODE_RESULT"));
        assertEquals(80, results.get(1).getIntExtra("BATTERY_LEVEL", -1));

        device.disconnect();
        // disconnect removes the bond, and after release the device reports not connected.
        assertEquals(BluetoothDevice.BOND_NONE, badge.device.getBondState());
        device.release();
        assertFalse(device.isConnected());
    }
}
