/*
 * Sends points requests for the offers wall and opens the wall activity. The constructor captures
 * the URL parameters from AppConnector once; the show, award and spend calls each store the
 * notifier in a static field, query the server on a new thread and pass any response to
 * handleGetPointsResponse, which saves the returned balance in preferences and reports it. When
 * that fails, showing points falls back to the saved balance, while award and spend report an
 * error string.
 */
package com.bralaria.ads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class OffersManager {
	/**
	 * Static, so the latest manager's context serves every instance's background threads.
	 */
	static Context context;
	/**
	 * A later call replaces the notifier before an earlier request ends, and the earlier result
	 * then reaches the newer notifier.
	 */
	public static HiNotifier hmNotifier;
	/**
	 * Captured once at construction; only showOffers reads AppConnector's parameters anew.
	 */
	static String oconnectURLParams;

	public OffersManager(Context ctx) {
		context = ctx;
		new Intent().setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		oconnectURLParams = AppConnector.getURLParams();
	}
    /*
     * show offers wall.
     */
	public void showOffers(HiNotifier notifier) {
		hmNotifier = notifier;
		Intent offersIntent = new Intent(context, HiActivity.class);
		// NEW_TASK lets the activity start from a context that is not an activity.
		offersIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		offersIntent.putExtra("URL_PARAMS", AppConnector.getURLParams());
		context.startActivity(offersIntent);

	}
	/*
	 * get current points
	 */
	public void showpoints(HiNotifier notifier) {
		hmNotifier = notifier;
			new Thread(new Runnable() {
				public void run() {
					boolean returnValue = false;
					
					String result = CookieUrlConnection
							.connectToURL(
									"http://exp.adserver.example/api/sdk/wallboard/point/get?",
									oconnectURLParams);
					if (result != null) {
						// Returns true only after the balance was stored and reported, so the
						// cached fallback runs only otherwise.
						returnValue = handleGetPointsResponse(result);
					}

					if (!returnValue) {
						// if error connectting to server,use cached points
						// info
						SharedPreferences sp = context.getSharedPreferences(
								"hmPointsPrefrences", Context.MODE_PRIVATE);
						// 0 when no balance has been saved yet.
						int points = sp.getInt("hmOfferPoints", 0);
						hmNotifier.getUpdatePoints(points);
					}
				}
			}).start();
	}

	/**
	 * Synchronized so the save and callback of two finishing requests don't interleave; "data"
	 * must be a string holding a JSON object with an int "point", and it is parsed before the
	 * state check.
	 */
	private synchronized boolean handleGetPointsResponse(
			String result) {
		try {

			JSONObject objgetpoint = new JSONObject(result);
			String status = objgetpoint.getString("state");
			JSONObject jdata = new JSONObject(objgetpoint.getString("data"));
			if (status.equalsIgnoreCase("success")) {

				int ppoint = jdata.getInt("point");

				SharedPreferences spAward = context.getSharedPreferences(
						"hmPointsPrefrences", Context.MODE_PRIVATE);
				spAward.getInt("hmOfferPoints", 0);

				SharedPreferences.Editor editor = spAward.edit();
				editor.putInt("hmOfferPoints", ppoint);
				editor.commit();
				hmNotifier.getUpdatePoints(ppoint);
				return true;
			} else if (status.equalsIgnoreCase("error")) {
				Log.i("hm积分处理", "积分处理失败，未被服务器接受");
			}

		} catch (JSONException e) {
			Log.i("qm", "1005");
		}
		return false;
	}
	/**
	 * Always 0; HiOfConnect.showpoints() returns this value.
	 */
	public static int showpoints() {
		return 0;
	}
	/*
	 * award points
	 */

	public void awardhmPoints(HiNotifier notifier, int amoutawad) {
		hmNotifier = notifier;
		// Amounts of 0 or less are dropped without a callback; 5 is sent as point=5.
		if (amoutawad > 0) {
			final String pointsToAward = amoutawad + "";
			new Thread(new Runnable() {
				public void run() {
					boolean returnValue = false;
					
					String result = CookieUrlConnection
							.connectToURL(
									"http://exp.adserver.example/api/sdk/wallboard/point/award?",
									oconnectURLParams + "&point="
											+ pointsToAward + "&");
					if (result != null) {
						returnValue = handleGetPointsResponse(result);
					}
					// Reported when there is no response or handleGetPointsResponse did not accept
					// it, e.g. a state other than success.
					if (!returnValue) {
						hmNotifier
								.getUpdatePointsFailed("Failed to retrieve points from server");
					}
				}
			}).start();
		}

	}
	/*
	 * spend
	 */
	
	public void spendhmPoints(HiNotifier notifier, int amoutspend) {
		hmNotifier = notifier;
		if (amoutspend > 0) {
			final String pointsToSpend = amoutspend + "";
			SharedPreferences spAward = context.getSharedPreferences(
					"hmPointsPrefrences", Context.MODE_PRIVATE);
			spAward.getInt("hmOfferPoints", 0);

			new Thread(new Runnable() {
				public void run() {

					
					String result = CookieUrlConnection
							.connectToURL(
									"http://exp.adserver.example/api/sdk/wallboard/point/spend?",
									oconnectURLParams + "&point="
											+ pointsToSpend + "&");
					// The null check short-circuits, so a missing result never reaches the parser.
					if (result == null || !handleGetPointsResponse(result)) {
						hmNotifier
								.getUpdatePointsFailed("处理积分失败,请检查网络,确保积分足够消费");
					}
				}
			}).start();
		}

	}

	/*
	 * check ads update
	 */
    public void checkUpdate() {
        new Thread(new Runnable() {
            public void run() {
                String result = CookieUrlConnection.connectToURL("http://exp.adserver.example/api/sdk/connect?", oconnectURLParams);
                if(result != null){
                		// The app details passed on are fixed here, not read from the response.
                		String url = "http://www.apps.example/files/ads/human/demo-app-V1.5.2.apk" ;
                		int mAppId = 123322 ;
                		String appnamed = "示例游戏";
                		String mPackagename = "com.my.packagement.ads" ;
                		
                		upDateApp(url,mAppId,appnamed,mPackagename);
            	}else{
	                Log.i("hm update", "连接示例更新服务器失败.");
            	}
            }
        }).start();

    }
    
    protected void upDateApp(String url, int mAppId, String appnamed,
			String mPackagename) {
    	// Lets this background thread create Looper-bound objects such as a Handler; a second call
    	// on the same thread throws.
    	Looper.prepare();
	}
	
    
	
}
