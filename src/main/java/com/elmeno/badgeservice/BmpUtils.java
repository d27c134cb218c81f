/*
 * Turns a packed RGB byte array into an opaque ARGB_8888 Bitmap by building one int color per
 * three bytes, and builds Data Matrix content from the Bluetooth MAC, or a fixed fallback, plus
 * four random characters.
 */
package com.elmeno.badgeservice;

import android.graphics.Bitmap;

import com.elmeno.ble.BluetoothUtils;

import java.util.Random;

public class BmpUtils {

	public static Bitmap rgb2Bitmap(byte[] data,int width,int height) {
		
		int[] colors = convertByteToColor(data);
		if (colors == null) {
			return null;
		}
		// The stride equals width, so colors must hold at least width*height pixels or
		// createBitmap throws.
		Bitmap bmp = Bitmap.createBitmap(colors, 0, width, width, height, Bitmap.Config.ARGB_8888);
		return bmp;
	}

	private static int[] convertByteToColor(byte[] data) {
		int size = data.length;
		// Empty input yields null, which rgb2Bitmap passes on as a null Bitmap.
		if (size == 0) {
			return null;
		}

		// An incomplete trailing RGB triple becomes one extra opaque black pixel
		boolean diff = (size % 3 != 0);
		int color[] = new int[size / 3 + (diff ? 1 : 0)];
		int alpha = 255 << 24;
		if (diff) {
			int i = 0;
			int whiteTurn = color.length - 1;
			for (; i < whiteTurn; i++) {
				// For bytes 0x12, 0x34, 0x56 this yields 0xFF123456.
				color[i] = convertByteToInt(data[i * 3]) << 16 | convertByteToInt(data[i * 3 + 1]) << 8 | convertByteToInt(data[i * 3 + 2]) | alpha;
			}
			color[whiteTurn] = 0xff000000;
		} else {
			for (int i = 0; i < color.length; i++) {
				color[i] = convertByteToInt(data[i * 3]) << 16 | convertByteToInt(data[i * 3 + 1]) << 8 | convertByteToInt(data[i * 3 + 2]) | alpha;
			}
		}

		return color;
	}

    private static final String DmCodeContentFormat = "@SETUPE1;WLSSTPBG%s%s;SETUPE0;";

	public static String getDmCodeContent() {
		String mac = BluetoothUtils.getMac();
		String macString = mac != null ? mac : "C4823F";
		return String.format(DmCodeContentFormat, macString,
				getRandomString(4));
	}

	private static String getRandomString(int length) {
		String str = "zxMcbnYm6lkjhg4Kdsaq9we1rty0uiopQWERTB8UI7OPAS5DFvfGHJLZ2XCVN3";
		Random random = new Random();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			int number = random.nextInt(62);
			sb.append(str.charAt(number));
		}
		return sb.toString();
	}

	private static int convertByteToInt(byte data) {
		// Rebuilds the byte as unsigned 0..255; for -1, (-1>>4)&0x0F is 15 and the low nibble is
		// 15, giving 255.
		int heightBit = (data >> 4) & 0x0F;
		int lowBit = 0x0F & data;
		return heightBit * 16 + lowBit;
	}
}
