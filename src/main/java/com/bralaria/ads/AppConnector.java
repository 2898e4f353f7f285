/*
 * Builds the query string that describes the app, device, screen, locale, channel and user, keeps
 * it in a static field, and posts it on a background thread to the server's connect path. The JSON
 * answer sets the shared static state: connected, an optional update name and URL, and
 * HiConnect.myappkey, which gets the app key on success and "fail" otherwise. getURLParams returns
 * the string from the latest call and an empty string before any call, so other ad requests that
 * use it need requestHMConnect to have run first.
 */
package com.bralaria.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Builds the URL parameters every HM request carries and connects the app to the ad server.
 */
public class AppConnector {

	/**
	 * Set to true by the connect thread on a success answer; nothing in this class sets it back to
	 * false.
	 */
	public static boolean connected = false;

	public static boolean testMode = false;

	/**
	 * True only after a success answer whose data has update_url; updateAppName and updateUrl then
	 * hold that answer's values.
	 */
	public static boolean versionUpdate = false;

	public static String updateAppName;

	public static String updateUrl;

	/**
	 * Rebuilt in full by each requestHMConnect call.
	 */
	private static String urlParams = "";

	private static String clientPackage = "";

	public static void requestHMConnect(Context context, String appid, String appsec) {
		// A null channel is sent as an empty channel parameter.
		requestHMConnect(context, appid, appsec, null);
	}

	public static void requestHMConnect(Context context, String appid, String appsec,
			String channel) {
		// An empty account name gives an empty user id parameter.
		requestHMConnect(context, appid, appsec, channel, "");
	}

	public static void requestHMConnect(Context context, String appid, String appsec,
			String channel, String accountName) {
		// Set before the thread starts, so getClientPackage has the value as soon as this call
		// returns.
		clientPackage = context.getPackageName();
		ScreenInfo2 screen = new ScreenInfo2(context);
		// Stays 0 if the package manager cannot find the app's own package.
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(clientPackage, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Only model, manufacturer, OS release and account name are URL-encoded; appid, appsec and
		// channel are added as given, so they must not contain '&' or '=' or the server reads
		// other pairs.
		urlParams = SdkConstants.APP_CODE_PARAM + "=" + appid
				+ "&" + SdkConstants.APP_SECRET_KEY_PARAM + "=" + appsec
				+ "&" + SdkConstants.PACKAGE_NAME_PARAM + "=" + clientPackage
				+ "&" + SdkConstants.APP_VERSION_CODE_PARAM + "=" + versionCode
				+ "&" + SdkConstants.DEVICE_ID_PARAM + "=" + new DeviceSerial().getSerial()
				+ "&" + SdkConstants.DEVICE_NAME_PARAM + "=" + URLEncoder.encode(Build.MODEL)
				+ "&" + SdkConstants.DEVICE_MANUFACTURER_PARAM + "=" + URLEncoder.encode(Build.MANUFACTURER)
				+ "&" + SdkConstants.DEVICE_TYPE_PARAM + "=" + AdConstants.QM_DEVICE_PLATFORM_TYPE
				+ "&" + SdkConstants.OS_VERSION_PARAM + "=" + URLEncoder.encode(Build.VERSION.RELEASE)
				+ "&" + SdkConstants.SCREEN_DENSITY_PARAM + "=" + screen.getScreenDensity()
				+ "&" + SdkConstants.SCREEN_LAYOUT_SIZE_PARAM + "=" + screen.getScreenLayoutSize()
				+ "&" + SdkConstants.LANGUAGE_CODE_PARAM + "=" + Locale.getDefault().getLanguage()
				+ "&" + SdkConstants.CHANNEL_ID_PARAM + "=" + (channel == null ? "" : channel)
				+ "&" + SdkConstants.POINT_USER_ID_PARAM + "=" + URLEncoder.encode(accountName == null ? "" : accountName)
				+ "&" + SdkConstants.LIBRARY_VERSION_PARAM + "=" + SdkConstants.LIBRARY_VERSION_NUMBER
				+ "&" + SdkConstants.PLATFORM_PARAM + "=" + SdkConstants.PLATFORM_TYPE_CODE;
		// Final copy for the Runnable; a later call that replaces urlParams does not change what
		// this thread sends.
		final String params = urlParams;
		new Thread(new Runnable() {
			public void run() {
				String response = CookieUrlConnection.connectToURL(
						SdkConstants.SDK_API_URL + SdkConstants.CONNECT_PATH, params);
				try {
					JSONObject obj = new JSONObject(response);
					// Any exception here, such as an answer that is not JSON or lacks "state",
					// falls through to the "fail" branch.
					if (obj.getString("state").equalsIgnoreCase("success")) {
						JSONObject data = obj.getJSONObject("data");
						// If update_url is present but update_app_name is missing, getString
						// throws before versionUpdate is set, and the whole answer ends as "fail".
						if (data.has("update_url")) {
							updateAppName = data.getString("update_app_name");
							updateUrl = data.getString("update_url");
							versionUpdate = true;
						}
						// Set before app_key is read: an answer with no app_key leaves connected
						// true while myappkey becomes "fail".
						connected = true;
						HiConnect.myappkey = data.getString("app_key");
						// Skips the "fail" assignment below.
						return;
					}
				} catch (Exception e) {
				}
				// Reached for a state other than success and for any exception above.
				HiConnect.myappkey = "fail";
			}
		}).start();
	}

	public static String getURLParams() {
		return urlParams;
	}

	public static String getClientPackage() {
		return clientPackage;
	}
}
