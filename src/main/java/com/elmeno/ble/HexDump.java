/*
 * Turns bytes into upper-case hex, either as one run of digits or as a log dump of sixteen bytes a
 * line; both look up each byte's high and low nibble in the same digit table.
 */
package com.elmeno.ble;

public class HexDump {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHexString(byte[] array) {
        return toHexString(array, 0, array.length);
    }

    /**
     * Upper-case hex, two digits a byte, no separators.
     */
    public static String toHexString(byte[] array, int offset, int length) {
        char[] buf = new char[length * 2];
        for (int i = 0; i < length; i++) {
            // Masking turns negative bytes into 128..255, so (byte) 0xFF gives "FF"; offset plus
            // length must lie within the array.
            int b = array[offset + i] & 0xFF;
            buf[i * 2] = HEX_DIGITS[b >>> 4];
            buf[i * 2 + 1] = HEX_DIGITS[b & 0x0F];
        }
        return new String(buf);
    }

    /**
     * Sixteen bytes a line: offset, hex and the printable characters.
     */
    public static String dumpHexString(byte[] array) {
        StringBuilder result = new StringBuilder();
        for (int line = 0; line < array.length; line += 16) {
            int end = Math.min(line + 16, array.length);
            // Every line starts with a newline, so the output begins with one; an empty array
            // gives "".
            result.append(String.format("\n%08X: ", line));
            StringBuilder ascii = new StringBuilder();
            for (int i = line; i < end; i++) {
                int b = array[i] & 0xFF;
                result.append(HEX_DIGITS[b >>> 4]).append(HEX_DIGITS[b & 0x0F]).append(' ');
                ascii.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
            }
            // A short last line is padded with three spaces for each missing byte so that its
            // character column lines up.
            for (int i = end; i < line + 16; i++) {
                result.append("   ");
            }
            result.append(ascii);
        }
        return result.toString();
    }
}
