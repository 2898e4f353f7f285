/*
 * Wraps android.util.Log, prefixing each tag with "MILog:" and writing only when the static
 * enabled flag is true.
 */
package com.bralaria.ads;

import android.util.Log;

public class HMLog {

	private static boolean enabled = false;

	public static void enableLogging(boolean val) {
	}

	/**
	 * Each level method passes format through unchanged as the message; no formatting arguments
	 * are applied.
	 */
	public static void i(String clazz, String format) {
		if (enabled) {
			Log.i("MILog:" + clazz, format);
		}
	}

	public static void e(String clazz, String format) {
		if (enabled) {
			Log.e("MILog:" + clazz, format);
		}
	}

	public static void w(String clazz, String format) {
		if (enabled) {
			Log.w("MILog:" + clazz, format);
		}
	}

	public static void d(String clazz, String format) {
		if (enabled) {
			Log.d("MILog:" + clazz, format);
		}
	}

	public static void v(String clazz, String format) {
		if (enabled) {
			Log.v("MILog:" + clazz, format);
		}
	}
	
}
