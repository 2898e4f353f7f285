/*
 * Handles package-install broadcasts. It reads the new package's name, looks up its launch intent
 * and reads two stored finish times for that package from "hmAppStats". When either time differs
 * from 1111111111, it starts the app.
 */
package com.bralaria.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageAddedReceiver extends BroadcastReceiver {
	Context ctxa;

	private String displayAdURLParams;

	public PackageAddedReceiver(Context ctx) {
		ctxa = ctx;

		// Cache sdk code parameters
		displayAdURLParams = AppConnector.getURLParams();

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			// Drops the 8-character "package:" prefix of the data URI. For example,
			// "package:com.x" becomes "com.x".
			String packageName = intent.getDataString().substring(8); // 获取新安装的应用程序的包名
			Intent mIntent = context.getPackageManager()
					.getLaunchIntentForPackage(packageName); // 根据获取新安装的应用程序的包名去获取需要启动的Intent
			if (mIntent != null) {
				// Needed because the activity is started from a receiver context rather than an
				// Activity.
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

			PrefsStore appstats = new PrefsStore(ctxa, "hmAppStats");
			// The two keys are "po"+package+"dFinishTime" and package+"dFinishTime".
			long popupFinishTime = appstats.getLong("po" + packageName
					+ "dFinishTime");
			long bannerFinishTime = appstats.getLong(packageName + "dFinishTime");
			if ((popupFinishTime != 1111111111) || (bannerFinishTime != 1111111111)) {
				// Both branches start the same intent, so the comparison changes nothing in the
				// result.
				if (popupFinishTime < bannerFinishTime) {
					if (mIntent != null) {
						context.startActivity(mIntent);
					}
				} else {
					if (mIntent != null) {
						context.startActivity(mIntent);
					}
				}
			}

		}

	}

}
