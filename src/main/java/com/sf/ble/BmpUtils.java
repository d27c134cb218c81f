/*
 * Turns raw RGB bytes into an opaque ARGB bitmap, and builds the text payloads for a QR code and a
 * DM code broadcast from the local MAC via BluetoothUtils.getMacAddress, the device model and a
 * random suffix. Nothing is cached, so each content call draws a fresh suffix.
 */
package com.sf.ble;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import java.util.Random;

public class BmpUtils {

    public static Bitmap rgb2Bitmap(byte[] qrByte, int width, int height) {
        Bitmap pic = null;
        int[] colors = convertByteToColor(qrByte);// 颜色数组，每一个元素为一个ARGB的值。
        if (colors == null)
            return null;
        // The stride equals width, so colors must hold at least width*height entries or
        // createBitmap throws; empty input returns null before this.
        pic = Bitmap.createBitmap(colors, 0, width, width, height,
                Bitmap.Config.ARGB_8888);
        return pic;
    }

    private static int[] convertByteToColor(byte[] data) {
        int size = data.length;
        if (size == 0) {
            return null;
        }
        boolean odd = false;
        // Leftover bytes past the last full triple are ignored and one opaque black pixel is added
        // in their place: 7 bytes give two real pixels and a black third.
        if (size % 3 != 0) {
            odd = true;
        }
        int len = size / 3;
        if (odd) {
            len += 1;
        }
        int[] color = new int[len];
        int red = 0;
        int green = 0;
        int blue = 0;
        if (odd) {
            for (int i = 0; i < len - 1; i++) {
                red = convertByteToInt(data[i * 3]);
                green = convertByteToInt(data[i * 3 + 1]);
                blue = convertByteToInt(data[i * 3 + 2]);
                color[i] = (0xFF << 24) | (red << 16) | (green << 8) | blue;
            }
            color[len - 1] = 0xFF << 24;// 最后一个像素用黑色填充
        } else {
            for (int i = 0; i < len; i++) {
                red = convertByteToInt(data[i * 3]);
                green = convertByteToInt(data[i * 3 + 1]);
                blue = convertByteToInt(data[i * 3 + 2]);
                color[i] = (0xFF << 24) | (red << 16) | (green << 8) | blue;
            }
        }
        return color;
    }

    private static int convertByteToInt(byte data) {
        // This is data & 0xFF written out, so -1 becomes 15*16+15 = 255.
        int heightBit = (data >> 4) & 0x0F;
        int lowBit = 0x0F & data;
        return heightBit * 16 + lowBit;
    }

    public static final String DM_BROADCAST_COMMAND_START = "@WLSSBI";

    private static final String QRCodeBroadContentFormat = "[%s/b/%s:%s]" ;

    private static final String DmCodeContentFormat = "@SETUPE1;WLSSTPBG%s%s;SETUPE0;";
    private static final String DmCodeBroadContentFormat = "%s%s|%s" ;
    public static String getQRCodeContent() {
        String macAddr = BluetoothUtils.getMacAddress(6);
        String phoneModel = Build.MODEL;
        if(TextUtils.isEmpty(phoneModel))
            phoneModel = "SFWT1";
        // With model "X" and MAC digits "ABCDEF" this yields "[X/b/ABCDEF:" followed by six random
        // characters and "]".
        return String.format(QRCodeBroadContentFormat,phoneModel,macAddr,getRandomString(6));
    }

    public static String getDmCodeContent() {
        String macAddr = BluetoothUtils.getMacAddress(12);
        // The result is the command prefix, the full 12-digit MAC, "|" and four random characters.
        return String.format(DmCodeBroadContentFormat, DM_BROADCAST_COMMAND_START,macAddr,getRandomString(4));
    }

    private static String getRandomString(int length) {
        String str="zxMcbnYm6lkjhg4Kdsaq9we1rty0uiopQWERTB8UI7OPAS5DFvfGHJLZ2XCVN3";
        Random random=new Random();
        StringBuffer sb=new StringBuffer();
        for(int i=0;i<length;i++){
            // The bound 62 matches the alphabet length, so each index is valid; a new Random is
            // made on every call.
            int number=random.nextInt(62);
            sb.append(str.charAt(number));
        }
        return sb.toString();
    }
}
