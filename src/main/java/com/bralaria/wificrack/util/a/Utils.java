package com.bralaria.wificrack.util.a;

import android.content.Context;
import android.content.pm.PackageManager;

import com.talletra.Dianle;

public class Utils {

	/**
	 * The online parameter through the offer-wall client; blocks for a short timeout, so call it
	 * off the main thread.
	 */
	public static String getOnlineParam(Context context, String key) {
		return Dianle.getOnlineParam(context, key);
	}

	/**
	 * True when value is below this app's version code, e.g. 5 against version code 7. False when
	 * the app's own package info cannot be read.
	 */
	public static boolean isSmallerThanVersionCode(Context context, int value) {
		try {
			int versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
			return value < versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
