package com.elmeno.badgeservice;

/**
 * A symbol returned by the native barcode library: RGB, three bytes a pixel, rows top to bottom.
 */
public class BmpData {
	/**
	 * Width and height count pixels; the bytes run three a pixel, as described above.
	 */
	public byte[] bmp;
	public int width;
	public int height;
}
