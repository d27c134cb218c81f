/*
 * Loads the native libzint library at class load, then encodes strings as QR, Data Matrix or Code
 * 128 BmpData through static native calls.
 */
package com.elmeno.badgeservice;

import android.graphics.Bitmap;

public class BadgeService {

	static {
		System.loadLibrary("libzint");
		bitmap = null;
	}

	public static Bitmap bitmap;
	
    public static native void init();

    public static native BmpData generateQRCodeFromJNI(String content);

    public static native BmpData generateDmCodeFromJNI(String content);

	public static native BmpData generateCode128CodeFromJNI(String content);

}
