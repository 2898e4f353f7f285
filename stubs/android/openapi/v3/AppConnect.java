/*
 * Stand-in for an offer-wall ad SDK (not rebuilt). It answers unpaid: the balance is 0 points,
 * so getPoints reports 0 and spendPoints fails; its wall and pop-up ad show nothing.
 */
package android.openapi.v3;

import android.content.Context;
import android.util.Log;

public class AppConnect {

	private static AppConnect instance;

	private final int points = 0;

	public static AppConnect getInstance(String appId, String channel, Context context) {
		if (instance == null) {
			instance = new AppConnect();
		}
		return instance;
	}

	public void initPopAd(Context context) {
		Log.i("AppConnect", "initPopAd: no pop-up ad");
	}

	public void showAppOffers(Context context) {
		Log.i("AppConnect", "showAppOffers: no offers");
	}

	public void getPoints(UpdatePointsNotifier notifier) {
		notifier.getUpdatePoints("积分", points);
	}

	public void spendPoints(int amount, UpdatePointsNotifier notifier) {
		if (amount > points) {
			notifier.getUpdatePointsFailed("积分不足");
		} else {
			notifier.getUpdatePoints("积分", points);
		}
	}

	public void close() {
		instance = null;
	}
}
