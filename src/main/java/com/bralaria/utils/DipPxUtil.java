/*
 * Converts dp to pixels, rounded to nearest: 1 dp at density 1.5 gives 2.
 */
package com.bralaria.utils;

import android.content.Context;

public class DipPxUtil {

	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
}
