/*
 * Stand-in for a pop-up ad SDK (not rebuilt): initialising it only logs the call.
 */
package com.elm;

import android.content.Context;
import android.util.Log;

public class LMA {

	public static void initSDK(Context context, String appId) {
		Log.i("LMA", "initSDK " + appId);
	}
}
