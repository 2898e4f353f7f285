/*
 * Stand-in for the app-update service's client (not rebuilt): it keeps the settings and logs each
 * check under the tag "UmengUpdateAgent"; there is never an update to offer.
 */
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

	private static boolean updateOnlyWifi = true;

	private static boolean updateAutoPopup = true;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
		updateAutoPopup = autoPopup;
	}

	public static void update(Context context) {
		Log.i("UmengUpdateAgent", "update check for " + context.getPackageName() + " (onlyWifi="
				+ updateOnlyWifi + ", autoPopup=" + updateAutoPopup + "): no update");
	}
}
