/*
 * Checks the 5DCC frame layout in both directions. Outbound, BluetoothLeService commands and raw
 * writes must reach the badge as single-packet frames. Inbound, notifications decoded under the
 * "sf" manufacturer setting must become scan-code and charge-state broadcasts. setUp connects the
 * service to the badge directly through initialize and connect.
 */
package com.elmeno.ble;

import static com.elmeno.ble.Badge.app;
import static com.elmeno.ble.Badge.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {
    private Badge badge;
    private BluetoothLeService service;

    @Before
    public void setUp() {
        Badge.reset();
        badge = new Badge(80);
        service = Badge.service();
        BluetoothLeService.setConnectedmac(Badge.MAC, app());
        service.initialize(app());
        service.connect(Badge.MAC);
        badge.connect();
        idle();
    }

    /**
     * The frame is 5DCC, count 01, index 01, a one-byte length, a two-byte total and the field,
     * followed by CRC16 over the field alone. For "0102FE" the header is 5DCC0101030003, 14 hex
     * chars, which matches the 7-byte header that Badge.field strips.
     */
    private static String frame(String field) {
        int length = field.length() / 2;
        return String.format("5DCC0101%02X%04X", length, length) + field
                + String.format("%04X", Badge.crc16(BluetoothUtils.getHexBytes(field)));
    }

    @Test
    public void commandsAndUpgradePacketsAreFramed() throws Exception {
        service.writeCommand("@WLSQCS");
        // The command's ASCII bytes sit between the 7E 01 "0000" prefix and the ";" 03 ending.
        assertEquals(frame("7E0130303030" + "40574C53514353" + "3B03"), HexDump.toHexString(badge.lastWrite()));
        service.write(new byte[]{0x01, 0x02, (byte) 0xFE}, 50);
        // Raw bytes are framed the same way, with no command envelope.
        assertEquals(frame("0102FE"), HexDump.toHexString(badge.lastWrite()));
    }

    @Test
    public void oddOrEmptyDataMakesNoFrame() {
        // Odd-length or empty hex yields an empty packet. A substring that runs past the six-char
        // input yields null.
        assertEquals("", BluetoothUtils.getWriteDataPacket("ABC"));
        assertEquals("", BluetoothUtils.getWriteDataPacket(""));
        assertNull(BluetoothUtils.subHexString("5DCC01", 4, 4));
    }

    @Test
    public void sfScanFramesOfOneOrSeveralPacketsAreDecoded() {
        // reset restores "elmeno", so each sf test sets the manufacturer itself.
        StrUtil.MANUFACTURER = "sf";
        List<Intent> codes = Badge.record("sf.action.SCAN_CODE_RESULT");
        String single = "020000000043" + BluetoothUtils.stringtoHex("6901234567892") + "03";
        badge.notify(Badge.packet(1, 1, single, single.length() / 2));

        String data = "020000000043" + BluetoothUtils.stringtoHex("SF1234567890") + "03";
        // The message is 19 bytes, sent as 10 plus 9. A stray index-0 packet that claims 40 bytes
        // comes first, and exactly two codes are expected, so that start produces none of its own.
        badge.notify(Badge.packet(2, 0, data.substring(0, 8), 40));
        badge.notify(Badge.packet(2, 0, data.substring(0, 20), data.length() / 2));
        badge.notify(Badge.packet(2, 1, data.substring(20), data.length() / 2));
        idle();
        assertEquals(2, codes.size());
        assertEquals("6901234567892", codes.get(0).getStringExtra("EXTRA_CODE_RESULT"));
        assertEquals("SF1234567890", codes.get(1).getStringExtra("EXTRA_CODE_RESULT"));
    }

    @Test
    public void sfChargeStateFramesReachTheHost() {
        StrUtil.MANUFACTURER = "sf";
        List<Intent> states = Badge.record("sf.action.BLUETOOTH_CHARGE_STATE_CHANGE");
        // Only the header's second byte changes, CC to DF. The CRC covers the data alone and stays
        // valid, and the expected state is 1.
        byte[] charging = Badge.packet(1, 1, "31", 1);
        charging[1] = (byte) 0xDF;
        badge.notify(charging);
        // The @WLSQCS0 reply envelope inside an ordinary packet is expected to give state 0.
        String notCharging = "020130303030" + BluetoothUtils.stringtoHex("@WLSQCS0") + "063B03";
        badge.notify(Badge.packet(1, 1, notCharging, notCharging.length() / 2));
        idle();
        assertEquals(2, states.size());
        assertEquals(1, states.get(0).getIntExtra("CHARGE_STATE", -1));
        assertEquals(0, states.get(1).getIntExtra("CHARGE_STATE", -1));
    }
}
