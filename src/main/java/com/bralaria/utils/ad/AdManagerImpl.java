package com.bralaria.utils.ad;

import android.app.Activity;
import android.content.Context;

import com.bralaria.wificrack.util.a.AdManager;

public class AdManagerImpl extends AdManager {

	private static AdManager sInstance;

	private AdManagerImpl(Activity activity) {
		super(activity);
		initHMPopAd();
	}

	public static final AdManager getInstance(
			Activity activity) {
		if (sInstance == null) {
			synchronized (AdManager.class) {
				if (sInstance == null) {
					sInstance = new AdManagerImpl(activity);
				}
			}
		}
		return sInstance;
	}

	public static final void release(Activity activity) {
		if (sInstance != null && sInstance.getContext() == activity) {
			sInstance = null;
		}
	}

	@Override
	protected String getHmAppId() {
		return "YOUR_HM_APP_ID";
	}

	@Override
	protected String getHmAppSecret() {
		return "YOUR_HM_APP_SECRET";
	}

	@Override
	protected String getDJAPPId() {
		return "YOUR_DIANJOY_APP_ID";
	}

	@Override
	protected String getWapsAppId() {
		return "YOUR_WAPS_APP_ID";
	}

	public final static boolean forCheck(Context context) {
		if (CHANNEL.contains("eoe")) {
			return false;
		}
		return isForCheck(context);
	}
}
