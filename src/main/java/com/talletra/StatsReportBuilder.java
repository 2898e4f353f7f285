/*
 * Builds the URL query strings this library sends to a report server and posts a download report.
 * The constructor first gathers device, app and screen fields in initDeviceInfo, then joins them
 * once into baseParams, so that order must hold. getParams adds the current network to that cached
 * string, sendDownloadReport adds the ad fields and a signed timestamp, and isStatusOk reads
 * success from the JSON reply. One instance is shared through getInstance.
 */
package com.talletra;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

final class StatsReportBuilder {
	/**
	 * Created on the first getInstance call; later calls return it and ignore their context.
	 */
	private static StatsReportBuilder instance = null;
	private Context context = null;

	private HttpRequester requester = null;

	private String deviceId = "";
	private String deviceModel = "";
	private String osType = "";
	private String osVersion = "";
	private String countryCode = "";
	private String language = "";

	private String appVersion = "";
	private int appVersionCode = 1;

	private String libraryVersion = "";

	private String screenDensity = "";
	private String screenLayoutSize = "";
	private String screenWidth = "";
	private String screenHeight = "";
	
	/**
	 * Filled once by buildBaseParams and reused by every getParams call.
	 */
	private String baseParams = "";

	private StatsReportBuilder(Context context) {
		requester = new HttpRequester();
		this.context = context;
		initDeviceInfo();
		buildBaseParams();
	}

	static StatsReportBuilder getInstance(Context context) {
		if (instance == null) {
			instance = new StatsReportBuilder(context);
		}
		return instance;
	}

	/**
	 * Reads the fields set by initDeviceInfo, so it must run after it. Values are joined with "&"
	 * and no leading separator.
	 */
	private void buildBaseParams() {
//		build base params
		baseParams += "device_id=" + deviceId + "&";
		baseParams += "imsi=" + AdRecorder.getImsi(context) + "&";
		baseParams += "device_name=" + deviceModel + "&";
		baseParams += "os_type=" + osType + "&";
		baseParams += "os_version=" + osVersion + "&";
		baseParams += "country_code=" + countryCode + "&";
		baseParams += "language=" + language + "&";
		baseParams += "app_id=" + AppConstants.getAppId(context) + "&";
		baseParams += AppConstants.EXTRA_PARAM_NAME + "=" + AppConstants.getExtraParamValue(context) + "&";
		baseParams += "app_package_name=" + context.getPackageName() + "&";
		baseParams += "appvc=" + appVersionCode + "&";
		baseParams += "app_version=" + appVersion + "&";
		baseParams += "library_version=" + libraryVersion;
		// Density and layout size are added only when both are non-empty. Width and height are
		// always added, so a failed metrics lookup yields "screen_width=&screen_height=".
		if (screenDensity.length() > 0 && screenLayoutSize.length() > 0) {
			baseParams += "&";
			baseParams += "screen_density=" + screenDensity + "&";
			baseParams += "screen_layout_size=" + screenLayoutSize;
		}
		baseParams += "&";
		baseParams += "screen_width=" + screenWidth;
		baseParams += "&";
		baseParams += "screen_height=" + screenHeight;
	}

	/**
	 * Package lookup is the first step inside the outer try, so if it throws NameNotFoundException
	 * every field keeps its default: empty strings and appVersionCode 1.
	 */
	private void initDeviceInfo() {
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			appVersion = URLEncoder.encode(info.versionName);
			appVersionCode = info.versionCode;

			osType = "android";
			deviceModel = Build.MODEL;

			// 过滤设备名称, 去除特殊字符
			deviceModel = URLEncoder.encode(deviceModel);
			osVersion = URLEncoder.encode(Build.VERSION.RELEASE);
			countryCode = URLEncoder
					.encode(Locale.getDefault().getCountry());
			language = URLEncoder.encode(Locale.getDefault()
					.getLanguage());

			libraryVersion = "3.0.5";

				try {
					TelephonyManager telephonyManager = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					if (telephonyManager != null) {
						deviceId = telephonyManager.getDeviceId();
					}
					boolean isEmulator = false;
					// A null, empty, "0" or all-zero id, or any exception, is replaced by
					// "emulator0000000"; a real id is lowercased.
					if (deviceId == null) {
						isEmulator = true;
					} else if (deviceId.length() == 0
							|| deviceId.equals("000000000000000")
							|| deviceId.equals("0")) {
						isEmulator = true;
					} else {
						deviceId = deviceId.toLowerCase();
					}
					if (isEmulator) {
						deviceId = "emulator0000000";
					}
				} catch (Exception e) {
					deviceId = "emulator0000000";
				}

			try {
				DisplayMetrics dm = new DisplayMetrics();
				WindowManager windowManager = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				windowManager.getDefaultDisplay().getMetrics(dm);
					Configuration conf = context.getResources()
							.getConfiguration();
					screenDensity = "" + dm.densityDpi;
					// Keeps only the size bits of screenLayout, so other layout flags don't change
					// the value.
					screenLayoutSize = "" + (conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
				screenWidth = "" + dm.widthPixels;
				screenHeight = "" + dm.heightPixels;
			} catch (Exception e) {

			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * Returns false when the request throws, returns null or the reply lacks status 1.
	 */
	boolean sendDownloadReport(AdInfo downedApp) {
		boolean success = false;
		String connectURLParams = getParams();
		connectURLParams = connectURLParams + "&package_name="
				+ downedApp.getPackName();
		connectURLParams = connectURLParams + "&step_id=" + 1;
		connectURLParams = connectURLParams + "&snuid="
				+ PrefUtil.getString(context, "snuid");
		connectURLParams = connectURLParams + "&location=";
		connectURLParams = connectURLParams + "&ad_id=" + downedApp.getAdId();
		// The signature covers CONNECT_URL plus all params so far; the timestamp and signature are
		// then appended to the params alone.
		connectURLParams = connectURLParams
				+ appendAuth(AppConstants.CONNECT_URL + connectURLParams);
		try {
			String resultStr = requester.request(AppConstants.CONNECT_URL, connectURLParams);

			if (resultStr == null) {
				return success;
			}
			success = isStatusOk(resultStr);
		} catch (Exception e) {
			return success;
		}
		return success;
	}

	private String appendAuth(String connectURLParams) {
		long t = System.currentTimeMillis();
		// The time is multiplied by a random factor from 0 to 9999, so t is 0 when the factor is
		// 0; around 1.7e12 ms times 9999 still fits in a long.
		t = t * new Random().nextInt(10000);
		String authParam = "&t=" + t + "&auth="
				+ computeSignature(connectURLParams + "&t=" + t);
		return authParam;
	}

	private String computeSignature(String connectURLParams) {
		String key = AppConstants.KEY_PREFIX + AppConstants.KEY_BODY + AppConstants.KEY_SUFFIX;
		// The joined key is encoded, that result is hashed, and the hash is appended to the params
		// before the final hash.
		String passwd = HashUtil.encode(key.getBytes());
		return PrefUtil.hash(connectURLParams + PrefUtil.hash(passwd));
	}

	private boolean isStatusOk(String responseStr) {
		try {
			if (responseStr == null || responseStr == ""
					|| responseStr.trim() == "") {
				return false;
			}

			if (responseStr.indexOf("{") == -1
					|| responseStr.indexOf("}") == -1) {
				return false;
			}

			// Keeps the text from the first "{" to the last "}", so a reply like ok{"status":"1"}x
			// parses as {"status":"1"}.
			responseStr = responseStr.substring(responseStr.indexOf("{"),
					responseStr.lastIndexOf("}") + 1);
			JSONObject jsonObj = new JSONObject(responseStr);

			if (jsonObj != null
					&& Integer.parseInt(jsonObj.getString("status")) == 1) {
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	String getParams() {
		// The network description is read on each call rather than cached with the base params.
		String params = baseParams + "&net=" + NetworkUtils.getNetworkDescription(context);

		return params;
	}
}
