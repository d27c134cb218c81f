/*
 * Static helpers for the badge link: conversions between text, hex strings and bytes, the framing
 * of every outgoing write with its CRC, and the joining of incoming multi-packet messages.
 * Outgoing data goes in as hex and comes out framed through getWriteDataPacket. Incoming frames go
 * through appendHexString, which strips each frame's header and CRC, keeps the pieces in one
 * static buffer and sets currentPacketCodeType when a message completes. That buffer is shared by
 * every caller, so one message's packets must arrive in order, starting at index 0, with no other
 * message between them. The other methods enable GATT notifications, drop bonds, broadcast the
 * charge state and delegate barcode images and address lookups.
 */
package com.elmeno.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;

import com.elmeno.badgeservice.BadgeService;
import com.elmeno.badgeservice.BmpData;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;

public class BluetoothUtils {
    private static final String TAG = "BluetoothUtils";
    private static final String UPDATE_HEAD = "5DCB00005DCB";
    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The code type of the last multi-packet scan joined by appendHexString.
     */
    public static int currentPacketCodeType = 0;
    /**
     * Hex of the message being joined; cleared on packet index 0 and after each completed message.
     */
    private static final StringBuilder packetData = new StringBuilder();

    public static String getMac() {
        return com.sf.ble.BluetoothUtils.getBluetoothAddress();
    }

    /**
     * Each character is drawn on its own from the 62 letters and digits; zero or a negative length
     * gives an empty string.
     */
    public static String getStringRandom(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    public static BmpData getDMBMP(String content) {
        return BadgeService.generateDmCodeFromJNI(content);
    }

    public static BmpData getCODE128BMP(String content) {
        return BadgeService.generateCode128CodeFromJNI(content);
    }

    public static String stringtoHex(String text) {
        return bytesToHexString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean isHexString(String text) {
        // Accepts only an even count of hex digits in either case; the empty string passes, null
        // does not.
        return text != null && text.length() % 2 == 0 && text.matches("[0-9A-Fa-f]*");
    }

    public static byte[] getHexBytes(String hex) {
        if (hex == null) {
            return null;
        }
        // Two hex digits make one byte, so an odd trailing digit is dropped, and a non-hex pair
        // throws NumberFormatException. Example: "0AFF" gives {0x0A, (byte) 0xFF}.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static byte[] hexStringToBytes(String hex) {
        return getHexBytes(hex);
    }

    public static String bytesToHexString(byte[] src) {
        if (src == null) {
            return null;
        }
        return HexDump.toHexString(src);
    }

    public static String fromHexString(String hex) {
        // Upper-cases first so that lower-case input is treated like upper-case; null is passed on
        // unchanged.
        return com.sf.ble.BluetoothUtils.fromHexString(hex == null ? null : hex.toUpperCase());
    }

    /**
     * hex without its first start and last end characters; null when hex is null or too short.
     */
    public static String subHexString(String hex, int start, int end) {
        // Example: subHexString("ABCDEF", 2, 2) gives "CD"; when start plus end equals the length
        // the result is empty, and when it exceeds the length the result is null.
        if (hex == null || hex.length() - end < start) {
            return null;
        }
        return hex.substring(start, hex.length() - end);
    }

    /**
     * The frame every write to the badge uses: 5DCC, packet count, packet index, data length (one
     * byte), total length (two bytes), the data field and its CRC-16. The data field wraps dataHex in
     * the command envelope 7E 01 "0000" ... ";" 03, or is an upgrade packet without its head.
     */
    public static String getWriteDataPacket(String dataHex) {
        // Odd, empty or null input yields an empty string rather than a frame.
        if (dataHex == null || dataHex.length() == 0 || dataHex.length() % 2 != 0) {
            return "";
        }
        // Data starting with UPDATE_HEAD is sent with only that head removed and no envelope; all
        // other data is wrapped.
        String field = dataHex.startsWith(UPDATE_HEAD)
                ? dataHex.substring(UPDATE_HEAD.length())
                : "7E0130303030" + dataHex + "3B03";
        // Example: dataHex "1020" makes the field 7E0130303030 1020 3B03, which is ten bytes, so
        // the header is 5DCC01010A000A, followed by the field and its CRC. Count and index are
        // always 01 01, so every write is a single packet. The one-byte length keeps only the low
        // eight bits, while the two-byte total holds up to 65535.
        int length = field.length() / 2;
        return String.format("5DCC0101%02X%04X", length & 0xFF, length) + field
                + String.format("%04X", crc16(getHexBytes(field)));
    }

    // CRC-16/CCITT-FALSE
    private static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            // Each byte enters the top of the 16-bit register, then eight shifts apply 0x1021
            // wherever the top bit was set; the final mask drops the bits shifted past 16.
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * Joins the data fields of a multi-packet 5DCC message. Returns the code data once totalLength
     * bytes have arrived, null before.
     */
    public static String appendHexString(String frame, int packetCount, int packetIndex, int dataLength, int totalLength) {
        // Drops the 14-digit header (5DCC, count, index, data length and two-byte total make seven
        // bytes) and the 4-digit CRC; a frame shorter than 18 digits is ignored.
        String data = subHexString(frame, 14, 4);
        if (data == null) {
            return null;
        }
        // Index 0 starts a new message and discards any unfinished one.
        if (packetIndex == 0) {
            packetData.setLength(0);
        }
        packetData.append(data);
        LogUtil.d(TAG, "packet " + packetIndex + "/" + packetCount + " length " + dataLength + " joined " + packetData.length() / 2 + "/" + totalLength);
        // totalLength counts bytes, so the hex length is halved; packetCount and dataLength are
        // only logged.
        if (packetData.length() / 2 < totalLength) {
            return null;
        }
        String joined = packetData.toString();
        packetData.setLength(0);
        // A joined message under six bytes has no code type byte and is dropped.
        if (joined.length() < 12) {
            return null;
        }
        // The code type is byte 5 of the joined data, and the returned code data leaves out bytes
        // 0 to 5 and the last byte.
        currentPacketCodeType = Integer.parseInt(joined.substring(10, 12), 16);
        return subHexString(joined, 12, 2);
    }

    public static boolean enableNotification(BluetoothGatt gatt, boolean enable, BluetoothGattCharacteristic characteristic) {
        if (gatt == null || characteristic == null) {
            return false;
        }
        // Local notification routing is switched first, then the descriptor write tells the badge
        // itself; if either step fails, the method returns false.
        if (!gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // True means the write was started; completion is reported later through the GATT
        // callback.
        return gatt.writeDescriptor(descriptor);
    }

    public static void unpairDevice(BluetoothDevice device) {
        com.sf.ble.BluetoothUtils.unpairDevice(device);
    }

    /**
     * Drops the device's bond, or the bonding under way.
     */
    public static void unboundDevice(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        // A bond still being formed is cancelled through the hidden cancelBondProcess method,
        // found by reflection; failures are only logged.
        if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
            try {
                Method cancel = device.getClass().getMethod("cancelBondProcess");
                cancel.invoke(device);
            } catch (Exception e) {
                LogUtil.e(TAG, "cancelBondProcess " + e);
            }
        } else {
            unpairDevice(device);
        }
    }

    /**
     * The same for the bonded device with this address, given without colons.
     */
    public static void unboundDevice(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || mac == null) {
            return;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            // Addresses are compared without colons and ignoring case, so "aabbccddeeff" matches
            // AA:BB:CC:DD:EE:FF; every matching bonded device is dropped.
            if (device.getAddress().replaceAll(":", "").equalsIgnoreCase(mac)) {
                unboundDevice(device);
            }
        }
    }

    /**
     * Tells the SF host the charge state (1 charging, 0 not).
     */
    public static void sendBatteryChargeStateInfo(Context context, int state) {
        if (context == null) {
            return;
        }
        // The broadcast has no target package and carries the state in CHARGE_STATE.
        Intent intent = new Intent("sf.action.BLUETOOTH_CHARGE_STATE_CHANGE");
        intent.putExtra("CHARGE_STATE", state);
        context.sendBroadcast(intent);
    }

    /**
     * The address the badge takes in DFU mode: its last byte plus one.
     */
    public static String getOTAMAC(String mac) {
        // Only the last byte is raised, and it wraps without carry: AA:BB:CC:DD:EE:FF becomes
        // AA:BB:CC:DD:EE:00. The address must end in two hex digits, and null throws.
        int last = (Integer.parseInt(mac.substring(mac.length() - 2), 16) + 1) & 0xFF;
        return mac.substring(0, mac.length() - 2) + String.format("%02X", last);
    }
}
