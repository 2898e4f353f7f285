/*
 * Reads the display metrics and the resource configuration once, in the constructor, then exposes
 * the density in dpi and the screen-size bucket.
 */
package com.bralaria.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenInfo {
	
	private Context context;
	private DisplayMetrics metrics;
	private Configuration configuration;

	public ScreenInfo (Context theContext) {
		context = theContext;
		metrics = new DisplayMetrics();
		WindowManager winManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		winManager.getDefaultDisplay().getMetrics(metrics);
		configuration = context.getResources().getConfiguration();
	}

	public int getScreenDensity() {
		return metrics.densityDpi;
	}

	public int getScreenLayoutSize() {
		// Keeps only the size bits of screenLayout, giving one of the SCREENLAYOUT_SIZE_
		// constants, such as small, normal, large or xlarge.
		return ((configuration.screenLayout) & Configuration.SCREENLAYOUT_SIZE_MASK);
	}

}
