/*
 * Tests ElmenoScanner's device-state probe against a simulated Badge and collects every listener
 * event as an "action=data" string in heard, then compares the whole list as one string. Each
 * badge's answer function decides whether the @WLSQCS charge-state query gets a reply. Its battery
 * level, or the properties of its level characteristic, decide whether a Prompt_Charging event
 * appears between SERVICE_STATE and DEVICE_CONNECT_STATE. Library state is static, so each test
 * resets it before building its badge.
 */
package com.elmeno.ble;

import static com.elmeno.ble.Badge.app;
import static com.elmeno.ble.Badge.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ElmenoScannerTest {
    /**
     * Synchronized because deviceState polls this list from the test thread while the listeners
     * add to it.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Registers a scanner listener and lets the badge connect, then starts the probe. It polls up
     * to 500 times at 10 ms, about five seconds, for DEVICE_CONNECT_STATE and returns heard
     * whether or not that event came.
     */
    private List<String> deviceState(Badge badge) throws InterruptedException {
        new ElmenoScanner((action, data) -> heard.add(action + "=" + data)).init(app());
        idle();
        badge.connect();
        idle();
        ElmenoScanner.getDeviceState((action, data) -> heard.add(action + "=" + data), app(), Badge.MAC);
        for (int i = 0; i < 500 && !heard.toString().contains("DEVICE_CONNECT_STATE"); i++) {
            Thread.sleep(10);
        }
        return heard;
    }

    /**
     * The Badge must exist before Badge.service() binds, so its connection interceptor catches the
     * GATT the service opens, and setConnectedmac saves the badge's MAC for that service.
     */
    private Badge badge(int batteryLevel) {
        Badge.reset();
        Badge badge = new Badge(batteryLevel);
        Badge.service();
        BluetoothLeService.setConnectedmac(Badge.MAC, app());
        return badge;
    }

    @Test
    public void chargeStateReplyMeansConnectedAndLowBatteryPromptsCharging() throws Exception {
        Badge badge = badge(5);
        // Only the charge-state query gets a reply. With a battery level of 5 the expected list
        // carries Prompt_Charging before the connect state.
        badge.answer = w -> "@WLSQCS".equals(Badge.command(w)) ? Badge.reply("@WLSQCS0") : null;
        assertEquals("[SERVICE_STATE=1, Prompt_Charging=, DEVICE_CONNECT_STATE=1]", deviceState(badge).toString());
    }

    @Test
    public void chargeStateWithoutABatteryLevelIsConnected() throws Exception {
        Badge badge = badge(80);
        // Dropping PROPERTY_READ leaves the level characteristic notify-only, and the probe must
        // still report the badge connected, without a charging prompt.
        ReflectionHelpers.setField(badge.level, "mProperties", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        badge.answer = w -> "@WLSQCS".equals(Badge.command(w)) ? Badge.reply("@WLSQCS0") : null;
        assertEquals("[SERVICE_STATE=1, DEVICE_CONNECT_STATE=1]", deviceState(badge).toString());
    }

    @Test
    public void silentBadgeIsNotConnected() throws Exception {
        // No answer is set, so the default returns null and the query goes unanswered. The probe
        // reports 0 and leaves isGetDeviceState false.
        assertEquals("[SERVICE_STATE=1, DEVICE_CONNECT_STATE=0]", deviceState(badge(80)).toString());
        assertFalse(BluetoothLeService.isGetDeviceState);
    }

    @Test
    public void probesWithoutTheServiceCloseTheirLastGatt() {
        Badge.reset();
        Badge badge = new Badge(80);
        ElmenoScanner.getDeviceState((action, data) -> heard.add(action + "=" + data), app(), Badge.MAC);
        BluetoothGatt first = badge.gatt;
        badge.connect();
        ElmenoScanner.getDeviceState((action, data) -> heard.add(action + "=" + data), app(), Badge.MAC);
        assertTrue(shadowOf(first).isClosed());
        assertEquals("[DEVICE_CONNECT_STATE=1]", heard.toString());
    }
}
