package com.elmeno.ble;

public class Command {
    /**
     * Makes the device beep and flash its LED so it can be found.
     */
    public static String find_command = "#BEEPON4000F1000T20V;LEDONS1C1000D";

    /**
     * Raw frame sent as-is; the device expects this exact byte sequence, so reorder or trim
     * nothing.
     */
    public static byte[] getcpu = new byte[]{
            (byte) 0x7E, (byte) 0x01, (byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x40,
            (byte) 0x51, (byte) 0x52, (byte) 0x59, (byte) 0x46, (byte) 0x57, (byte) 0x56, (byte) 0x3B, (byte) 0x03,
    };
}
