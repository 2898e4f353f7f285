/*
 * Wraps the ad network's account and parameter requests behind one lazily built instance. Device,
 * app and screen details are gathered once into a fixed query string, and every request adds the
 * current network type to it. Balance, spend, give and online-parameter calls run the HTTP request
 * on a new thread, parse the JSON reply and set the shared balance, currency and error fields.
 * They then post a Runnable to the Handler, so listeners run on the thread that created the
 * instance. Install reports and downloaded-ad-id uploads follow the same pattern but only update
 * stored preferences.
 */
package com.talletra;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络记录器，负责定数点相关的网络交互，如消费定数点、赠送定数点、获取最新定数点并存储等。
 */
final class AdRecorder {

	/**
	 * Static, so every instance shares it. getImsi asks the telephony service again each time the
	 * cache is still empty.
	 */
	private static String imsiCache = "";
	private static AdRecorder instance = null;

	/** 上下文 */
	private Context context = null;
	/** 网络请求器 */
	HttpRequester requester = null;

	/** 设备 ID */
	String deviceId = "";
	private String deviceName = "";
	private String osType = "";
	private String osVersion = "";
	private String countryCode = "";
	private String language = "";
	private String appVersion = "";
	/**
	 * Stays 1 when the package lookup in loadDeviceInfo throws.
	 */
	private int appVersionCode =1;
	private String libraryVersion = "";
	// 屏幕密度、尺寸与宽高
	private String screenDensity = "";
	private String screenLayoutSize = "";
	private String screenWidth = "";
	private String screenHeight = "";

	/** 事先已经构造好的参数字符串 */
	String baseParams = "";

	/** 额外参数 **/
	Map<String, String> extraParams = new HashMap<String, String>();

	/**
	 * Built when the instance is built, so it binds to the creating thread's Looper. getInstance
	 * must first be called on a thread that has one, and every listener callback runs there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Holds -1 until a successful balance, spend or give reply is recorded. The success Runnables
	 * read it after the worker thread has set it.
	 */
	private long lastAmount = -1;
	private long lastAdAmount = 0;
	private String currencyName = "";
	/**
	 * Written by whichever worker thread finished last. A failure Runnable reads it when it runs,
	 * not when it was posted.
	 */
	private String errorMessage = "";

	/**
	 * Device info must be loaded before the string is built, because each field is read once here
	 * and baseParams never changes afterwards.
	 */
	private AdRecorder(Context context) {
		requester = new HttpRequester();
		this.context = context;
		loadDeviceInfo();
		baseParams += "device_id=" + deviceId + "&";
		baseParams += "imsi=" + getImsi(context) + "&";
		baseParams += "device_name=" + deviceName + "&";
		baseParams += "os_type=" + osType + "&";
		baseParams += "os_version=" + osVersion + "&";
		baseParams += "country_code=" + countryCode + "&";
		baseParams += "language=" + language + "&";
		baseParams += "app_id=" + AppConstants.getAppId(context) + "&";
		baseParams += "app_package_name=" + context.getPackageName() + "&";
		baseParams += AppConstants.extraParamKey + "=" + AppConstants.getExtraParamValue(context) + "&";
		baseParams += "app_version=" + appVersion + "&";
		baseParams += "appvc=" + appVersionCode + "&";
		baseParams += "library_version=" + libraryVersion;
		// Density and layout size are added only as a pair. If the display lookup threw, both stay
		// empty and are left out.
		if (screenDensity.length() > 0 && screenLayoutSize.length() > 0) {
			baseParams += "&";
			baseParams += "screen_density=" + screenDensity + "&";
			baseParams += "screen_layout_size=" + screenLayoutSize;
		}
		// Width and height are always appended, as empty values such as "screen_width=" if the
		// display lookup failed.
		baseParams += "&";
		baseParams += "screen_width=" + screenWidth;
		baseParams += "&";
		baseParams += "screen_height=" + screenHeight;
	}

	/**
	 * Keeps the first caller's Context. Later calls get the same instance and their argument is
	 * ignored.
	 */
	static AdRecorder getInstance(Context context) {
		if (instance == null) {
			instance = new AdRecorder(context);
		}
		return instance;
	}

	/**
	 * If getPackageInfo throws NameNotFoundException, every step after it is skipped, so deviceId
	 * stays "" and the screen fields stay empty.
	 */
	private void loadDeviceInfo() {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			appVersion = pi.versionName;
			appVersionCode = pi.versionCode;
			osType = "android";
			// Model and OS release are URL-encoded because they can contain spaces or symbols and
			// go straight into the query string.
			deviceName = URLEncoder.encode(android.os.Build.MODEL);
			osVersion = URLEncoder.encode(android.os.Build.VERSION.RELEASE);
			countryCode = Locale.getDefault().getCountry();
			language = Locale.getDefault().getLanguage();
			AppConstants.authPrefix += "language";
			libraryVersion = "3.0.5";
			try {
				// 获取手机的设备号作为设备ID
				TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (telMgr != null) {
					deviceId = telMgr.getDeviceId();
				}
			} catch (Exception e) {

			}
			// A null or empty ID, fifteen zeros or "0" are all replaced by one fixed placeholder.
			// Any other ID is lower-cased.
			boolean notValid = false;
			if (deviceId == null) {
				notValid = true;
			} else if (deviceId.length() == 0 || deviceId.equals("000000000000000") || deviceId.equals("0")) {
				notValid = true;
			} else {
				deviceId = deviceId.toLowerCase();
			}
			if (notValid) {
				// 采用模拟器替代码
				deviceId = "emulator0000000";
			}

			// Has its own catch, so a display failure does not undo the device fields already set.
			try {
				DisplayMetrics metrics = new DisplayMetrics();
				WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				windowManager.getDefaultDisplay().getMetrics(metrics);
				Configuration configuration = context.getResources().getConfiguration();
				screenDensity = metrics.densityDpi + "";
				screenLayoutSize = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) + "";
				screenWidth = metrics.widthPixels + "";
				screenHeight = metrics.heightPixels + "";
			} catch (Exception e) {
			}
		} catch (PackageManager.NameNotFoundException e) {

		}
	}

	/**
	 * Cuts from the first "{" to the last "}" before parsing, so text around the object is
	 * ignored. For example, 'ok{"status":"1"}\n' parses as {"status":"1"}. A null, empty or
	 * brace-less reply gives "-1". A missing key makes getString throw, which gives "".
	 */
	String parseJsonString(String response, String p) {
		String pp = "";
		try {
			if (response == null || response == "" || response.trim() == "") {
				pp = "-1";
			} else if (response.indexOf("{") == -1 || response.indexOf("}") == -1) {
				pp = "-1";
			} else {
				response = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
				JSONObject jo = new JSONObject(response);
				if (jo != null) {
					pp = jo.getString(p);
				}
			}
		} catch (Exception e) {
			pp = "";
		}
		return pp;
	}

	/**
	 * Same trimming and "-1" results as parseJsonString, but optString returns "" for a missing
	 * key instead of throwing.
	 */
	String parseJsonStringOpt(String response, String p) {
		String pp = "";
		try {
			if (response == null || response == "" || response.trim() == "") {
				pp = "-1";
			} else if (response.indexOf("{") == -1 || response.indexOf("}") == -1) {
				pp = "-1";
			} else {
				response = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
				JSONObject jo = new JSONObject(response);
				if (jo != null) {
					pp = jo.optString(p);
				}
			}
		} catch (Exception e) {
			pp = "";
		}
		return pp;
	}

	/**
	 * 在 WebView 中打开推广链接
	 */
	void loadWebUrl(final WebView mWebView, final Context context, String userID) {
		// Adds the user and snuid after the common params, then replaces spaces with %20 because
		// some values, such as country and language, are not URL-encoded.
		String params = buildCommonParams();
		params += "&publisher_user_id=" + userID;
		params += "&snuid=" + Dianle.getSnuid();
		String url = AppConstants.offerUrl + params;
		url = url.replaceAll(" ", "%20");
		final String u = url;
		// The URL is built on the caller's thread, but loadUrl runs on the Handler's thread. The
		// suffix from HttpRequester is fetched only when the Runnable runs.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					mWebView.loadUrl(u + HttpRequester.getUrlSuffix(context));
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Uses the device ID as the publisher user ID.
	 */
	void loadWebUrl(final WebView mWebView, final Context ctx) {
		loadWebUrl(mWebView, ctx, deviceId);
	}

	/**
	 * 获取当前用户的总定数点，并记录到本地账户中
	 */
	void getTotalMoney(GetTotalMoneyListener getTotalMoneyListener) {
		// Stored in a field, so a second call made before the first reply arrives replaces it, and
		// both callbacks reach the newer listener.
		this.totalMoneyListener = getTotalMoneyListener;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String params = buildCommonParams();
				String response = requester.request(AppConstants.totalMoneyUrl, params);
				if (response == null || response.trim().equals("")) {
					errorMessage = response;
					handler.post(getTotalMoneyFailedTask);
					return;
				}
				// A status other than "1", including "-1" for an unparseable reply, posts the
				// failure with the status text as the message.
				errorMessage = parseJsonStringOpt(response, "status");
				if (errorMessage == null) {
					errorMessage = response;
					handler.post(getTotalMoneyFailedTask);
					return;
				} else if (!errorMessage.equals("1")) {
					handler.post(getTotalMoneyFailedTask);
					return;
				} else {
					String p = parseJsonString(response, "user_account");
					String cn = parseJsonString(response, "currency_name");
					String isShowMoney = parseJsonString(response, "display");
					// The display flag is saved as "true" or "false" only for "1" or "0". Any
					// other value keeps the earlier preference.
					if (isShowMoney != null) {
						if (isShowMoney.equals("1")) {
							PrefUtil.putString(context, "is_show_money_key", "true");
						} else if (isShowMoney.equals("0")) {
							PrefUtil.putString(context, "is_show_money_key", "false");
						}
					}
					// A missing user_account makes parseJsonString return "", so the failure path
					// is taken.
					if (p == "") {
						handler.post(getTotalMoneyFailedTask);
						return;
					} else {
						long amount = Long.parseLong(p);
						if (amount < 0) {
							handler.post(getTotalMoneyFailedTask);
							return;
						} else {
							// Currency and amount are recorded before the success task is posted,
							// so the listener reads the new values.
							recordAccount(amount, cn);
							handler.post(getTotalMoneySuccessTask);
							return;
						}
					}
				}
			}
		}).start();
	}

	/**
	 * 消费定数点，并刷新本地账户。
	 */
	void spendMoney(int number, SpendMoneyListener spendMoneyListener) {
		this.spendMoneyListener = spendMoneyListener;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String u = buildCommonParams();
				u += "&spend_point=" + number;
				// The spend request carries a signature computed over the whole parameter string,
				// including spend_point.
				u += PrefUtil.signParams(u);
				String response = requester.request(AppConstants.spendMoneyUrl, u);
				if (response == null || response.trim().equals("")) {
					errorMessage = response;
					handler.post(spendMoneyFailedTask);
					return;
				}
				errorMessage = parseJsonStringOpt(response, "status");
				if (errorMessage == null) {
					errorMessage = response;
					handler.post(spendMoneyFailedTask);
					return;
				} else if (!errorMessage.equals("1")) {
					handler.post(spendMoneyFailedTask);
					return;
				} else {
					String p = parseJsonString(response, "user_account");
					if (p == "") {
						handler.post(spendMoneyFailedTask);
						return;
					} else {
						long amount = Long.parseLong(p);
						if (amount < 0) {
							handler.post(spendMoneyFailedTask);
							return;
						} else {
							// Only the amount is refreshed, so the currency from the last balance
							// request is kept.
							recordAmount(amount);
							handler.post(spendMoneySuccessTask);
							return;
						}
					}
				}
			}
		}).start();
	}

	/**
	 * 赠送定数点，并刷新本地账户。
	 */
	void giveMoney(final int number, GiveMoneyListener giveMoneyListener) {
		this.giveMoneyListener = giveMoneyListener;
		// Unlike spendMoney, the parameters and auth are built on the caller's thread, so the
		// timestamp is the time of the call, not of the request.
		String u = buildCommonParams();
		u += "&give_point=" + number;
		u += "&snuid=" + Dianle.getSnuid();
		// The auth is computed over the full URL (base URL plus parameters), so changing any
		// parameter after this line would change what the hash covers.
		u += appendAuth(AppConstants.giveMoneyUrl + u);
		final String urlparams = u;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String response = requester.request(AppConstants.giveMoneyUrl, urlparams);
				if (response == null || response.trim().equals("")) {
					errorMessage = response;
					handler.post(giveMoneyFailedTask);
					return;
				}
				errorMessage = parseJsonStringOpt(response, "status");
				if (errorMessage == null) {
					errorMessage = response;
					handler.post(giveMoneyFailedTask);
					return;
				} else if (!errorMessage.equals("1")) {
					handler.post(giveMoneyFailedTask);
					return;
				} else {
					String p = parseJsonString(response, "user_account");
					if (p == "") {
						handler.post(giveMoneyFailedTask);
						return;
					} else {
						long amount = Long.parseLong(p);
						if (amount < 0) {
							handler.post(giveMoneyFailedTask);
							return;
						} else {
							recordAmount(amount);
							handler.post(giveMoneySuccessTask);
							return;
						}
					}
				}
			}
		}).start();
	}

	/**
	 * 生成指定 URL 的时间戳与授权验证参数
	 */
	private String appendAuth(String connectURL) {
		// The same millisecond value goes into both the hashed URL and the returned "&t="
		// parameter. The auth is a hash of that URL joined with a hash of the encoded auth prefix,
		// key and salt.
		long t = System.currentTimeMillis();
		connectURL += "&t=" + t;
		return "&t=" + t + "&auth=" + PrefUtil.hash(connectURL + PrefUtil.hash(HashUtil.encode((AppConstants.authPrefix + AppConstants.authKey + AppConstants.authSalt).getBytes())));
	}

	/**
	 * 根据 key 从网络上获取线上参数，并存贮在本地以便离线的情况下读取
	 */
	void getOnlineParams(final String key, GetOnlineParamsListener getOnlineParamsListener, final String defValue) {
		// Every failure (empty reply, bad status or empty p_value) falls back to the stored value
		// for the key, or defValue, so the listener is always called once.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String urlParams = buildCommonParams();
				urlParams += "&p_key=" + key;
				// Passes 5000 for both timeout arguments.
				String response = requester.requestWithTimeout(AppConstants.onlineParamsUrl, urlParams, 5000, 5000);
				if (response == null || response.trim().equals("")) {
					errorMessage = "";
					postParams(NetworkUtils.getStoredValue(context, key, defValue));
					return;
				}
				errorMessage = parseJsonStringOpt(response, "status");
				if (errorMessage == null) {
					errorMessage = response;
					postParams(NetworkUtils.getStoredValue(context, key, defValue));
					return;
				} else if (!errorMessage.equals("1")) {
					postParams(NetworkUtils.getStoredValue(context, key, defValue));
					return;
				} else {
					String p = parseJsonString(response, "p_value");
					if (p == null || p.trim().equals("")) {
						postParams(NetworkUtils.getStoredValue(context, key, defValue));
					} else {
						// A fresh value is stored before it is returned, so a later offline lookup
						// returns it.
						NetworkUtils.putStoredValue(context, key, p);
						postParams(p);
					}
				}
			}

			// Sends the result through the shared Handler, so onParamsReturn runs on the
			// instance's Looper thread.
			private void postParams(final String params) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						getOnlineParamsListener.onParamsReturn(params);
					}
				});
			}
		}).start();
	}

	/**
	 * 获取线上的某个参数，并存贮在本地以便离线的情况下读取
	 */
	String getOnlineParam(final String key, final String defValue) {
		// Blocks the calling thread while the request runs, with 2000 for both timeouts. The
		// fallback rules are the same as in getOnlineParams.
		String urlParams = buildCommonParams();
		urlParams += "&p_key=" + key;
		String response = requester.requestWithTimeout(AppConstants.onlineParamsUrl, urlParams, 2000, 2000);
		if (response == null || response.trim().equals("")) {
			return NetworkUtils.getStoredValue(context, key, defValue);
		}
		String status = parseJsonStringOpt(response, "status");
		if (status == null) {
			return NetworkUtils.getStoredValue(context, key, defValue);
		} else if (!status.equals("1")) {
			return NetworkUtils.getStoredValue(context, key, defValue);
		} else {
			String p = parseJsonString(response, "p_value");
			if (p == null || p.trim().equals("")) {
				return NetworkUtils.getStoredValue(context, key, defValue);
			} else {
				NetworkUtils.putStoredValue(context, key, p);
				return p;
			}
		}
	}

	/**
	 * 保存当前的公共参数
	 */
	void saveParams() {
		// Stores the common string as it is now, including the current network description.
		PrefUtil.saveParams(context, buildCommonParams());
	}

	/**
	 * 向服务器上报本应用的 meta-data 信息，成功后记录标志
	 */
	void reportInstall() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Saves the params on the worker thread before posting.
				saveParams();
				String params = buildCommonParams();
				String body = "";
				// The encoded meta JSON is URL-encoded because it travels as the form value "c".
				body = "c=" + URLEncoder.encode(getAppMetaJson(context));
				String response = requester.post(AppConstants.reportMetaUrl, params, body);
				if (response == null || response.trim().equals("")) {
					return;
				}
				String status = parseJsonStringOpt(response, "status");
				// The "ism" flag is written only on status "1". A failed or empty reply leaves the
				// preference unchanged.
				if (status != null && status.equals("1")) {
					PrefUtil.putString(context, "ism", "true");
				}
			}
		}).start();
	}

	/**
	 * 记录已下载完成的广告 id
	 */
	void recordAdId(String adId) {
		// Appends to a comma-separated list. For example, ids 12 then 34 give "12,34,".
		PrefUtil.putString(context, "downed_ad_ids_key", PrefUtil.getString(context, "downed_ad_ids_key") + adId + ",");
	}

	void removeDownedAdId(final String data) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String params = buildCommonParams();
				// The data is sent as the form value as given, without URL-encoding.
				String body = "c=" + data;
				String response = requester.post(AppConstants.downedAdIdsUrl, params, body);
				if (response == null || response.trim().equals("")) {
					return;
				}
				String status = parseJsonStringOpt(response, "status");
				if (status != null && status.equals("1")) {
					String s = PrefUtil.getString(context, "downed_ad_ids_key");
					// Removes every occurrence of the sent text. For example, with "12,34," stored
					// and data "12,", "34," remains.
					s = s.replace(data, "");
					PrefUtil.putString(context, "downed_ad_ids_key", s);
				}
			}
		}).start();
	}


	String getAppMetaJson(Context context) {
		PackageManager pm = context.getPackageManager();
		JSONObject jo = new JSONObject();

		try {
			// Copies every meta-data key into the JSON. An app with no meta-data gets a single
			// "meta" marker instead.
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA); // GET_META_DATA
			if (ai != null && ai.metaData != null) {
				Set<String> set = ai.metaData.keySet();
				for (String key : set) {
					jo.put(key, ai.metaData.get(key));
				}
			} else {
				jo.put("meta", "meta is null");
			}
		} catch (Exception e) {
			// On any failure, the partly filled object is replaced by one holding only the
			// exception text.
			jo = new JSONObject();
			try {
				jo.put("exception", e.toString());
			} catch (JSONException e2) {
			}
		}

		// The JSON text is passed through PrefUtil.encode before it is returned.
		String j = "" + jo.toString();
		j = PrefUtil.encode(j);
		return j;
	}

	/**
	 * 如果返回成功，则记录全局的用户账户的本地缓存
	 */
	private void recordAccount(long amount, String currency) {
		// Updates both the global Dianle cache and the fields that the success Runnables read.
		Dianle.totalMoney = amount;
		Dianle.currencyName = currency;
		currencyName = currency;
		lastAmount = amount;
	}

	/**
	 * 如果返回成功，则仅记录全局的用户账户金额的本地缓存
	 */
	private void recordAmount(long amount) {
		Dianle.totalMoney = amount;
		lastAmount = amount;
	}

	/**
	 * 构造常用参数
	 */
	String buildCommonParams() {
		// baseParams is fixed at construction. Only the network description is read fresh on each
		// call, so it tracks connectivity changes.
		String params = baseParams;
		params += "&net=" + NetworkUtils.getNetworkDescription(context);
		return params;
	}
	
	static String getImsi(Context context) {
		if (null == imsiCache || "".equals(imsiCache)) {
			// The subscriber ID is read only when READ_PHONE_STATE is granted. Otherwise the cache
			// stays "" and the next call checks the permission again.
			int permission = context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE");
			if (permission == PackageManager.PERMISSION_GRANTED) {
				TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (telManager != null) {
					imsiCache = telManager.getSubscriberId();
				}
				// A null result becomes "", so "imsi=" never carries the text "null".
				if (null == imsiCache) {
					imsiCache = "";
				}
			}
		}
		return imsiCache;
	}

	private GetTotalMoneyListener totalMoneyListener;
	private SpendMoneyListener spendMoneyListener;
	private GiveMoneyListener giveMoneyListener;
	private GetADAcountListener adAccountListener;

	/**
	 * Each Runnable is created once per instance and reposted for every call. It reads the
	 * listener and the shared fields when it runs.
	 */
	private final Runnable getTotalMoneySuccessTask = new Runnable() {
		public void run() {
			totalMoneyListener.getTotalMoneySuccessed(currencyName, lastAmount);
		}
	};

	private final Runnable getTotalMoneyFailedTask = new Runnable() {
		public void run() {
			totalMoneyListener.getTotalMoneyFailed(errorMessage);
		}
	};

	private final Runnable getAdAccountSuccessTask = new Runnable() {
		public void run() {
			adAccountListener.getADAcountSuccessed(currencyName, lastAdAmount);
		}
	};

	private final Runnable getAdAccountFailedTask = new Runnable() {
		public void run() {
			adAccountListener.getADAcountFailed(errorMessage);
		}
	};

	private final Runnable spendMoneySuccessTask = new Runnable() {
		public void run() {
			spendMoneyListener.spendMoneySuccess(lastAmount);
		}
	};

	private final Runnable spendMoneyFailedTask = new Runnable() {
		public void run() {
			spendMoneyListener.spendMoneyFailed(errorMessage);
		}
	};

	private final Runnable giveMoneySuccessTask = new Runnable() {
		public void run() {
			giveMoneyListener.giveMoneySuccess(lastAmount);
		}
	};

	private final Runnable giveMoneyFailedTask = new Runnable() {
		public void run() {
			giveMoneyListener.giveMoneyFailed(errorMessage);
		}
	};
}
