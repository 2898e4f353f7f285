/*
 * Reads the display metrics and the resource configuration once at construction and serves the
 * density and screen size class from them.
 */
package com.bralaria.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenInfo2 {
	private Context context;
	private DisplayMetrics metrics;
	private Configuration configuration;

	public ScreenInfo2(Context	theContext) {
		context = theContext;
		metrics = new DisplayMetrics(); 
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); 
		windowManager.getDefaultDisplay().getMetrics(metrics); 
		
		configuration = context.getResources().getConfiguration();
	}

	/*
	 * 返回手机屏幕密度 densityDpi，例如 ldpi(120)、mdpi(160)、hdpi(240)
	 */
	public int getScreenDensity() {
		return metrics.densityDpi;
	}

	/*
	 * 返回手机屏幕尺寸类别 ps:<br>
	 * small 1<br>
	 * normal 2<br>
	 * large 3<br>
	 * xlarge 4<br>
	 */
	public int getScreenLayoutSize() {		
		// The mask keeps only the size bits, giving 1 to 4 for small through xlarge, or 0 when
		// undefined.
		int screenLayout = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		
		return screenLayout;
	}
}
