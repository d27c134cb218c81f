/*
 * Stand-in for the native firmware-file library (libnative of the badge's CPU upgrade), which
 * cannot be had. It reads the file for real in a plain format of its own: the first line is the
 * device name, the rest is the APPLICATION part (id 8), cut into one command packet (the part's
 * length, four bytes big-endian) and data packets of PACK_SIZE bytes. Other parts do not exist.
 */
package com.newland.core;

import com.elmeno.ble.MyInt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class Native {
    private static final int PART_APPLICATION = 8;
    private static final int PACK_SIZE = 128;

    private static String devName;
    private static byte[] application;

    /**
     * 0 imported, -1 null path, -2 unreadable or empty file.
     */
    public static int ImportBinFile(String path) {
        devName = null;
        application = null;
        if (path == null) {
            return -1;
        }
        byte[] content;
        try {
            content = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            return -2;
        }
        if (content.length == 0) {
            return -2;
        }
        int newline = 0;
        while (newline < content.length && content[newline] != '\n') {
            newline++;
        }
        devName = new String(content, 0, newline).trim();
        application = newline < content.length ? Arrays.copyOfRange(content, newline + 1, content.length) : new byte[0];
        return 0;
    }

    public static String GetDevNameFromImportFile() {
        return devName;
    }

    /**
     * 0 with the part's packet counts, -2 when the file has no such part.
     */
    public static int GetParam(int partId, MyInt errFlag, MyInt rebootFlag, MyInt packCmdCount, MyInt packDataCount) {
        if (partId != PART_APPLICATION || application == null) {
            return -2;
        }
        errFlag.setValue(0);
        rebootFlag.setValue(0);
        packCmdCount.setValue(application.length > 0 ? 1 : 0);
        packDataCount.setValue((application.length + PACK_SIZE - 1) / PACK_SIZE);
        return 0;
    }

    public static byte[] GetPackCmd(int partId, int index) {
        if (partId != PART_APPLICATION || application == null || index != 0) {
            return null;
        }
        int length = application.length;
        return new byte[]{(byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length};
    }

    public static byte[] GetPackData(int partId, int index) {
        if (partId != PART_APPLICATION || application == null || index < 0 || index * PACK_SIZE >= application.length) {
            return null;
        }
        return Arrays.copyOfRange(application, index * PACK_SIZE, Math.min(application.length, (index + 1) * PACK_SIZE));
    }
}
