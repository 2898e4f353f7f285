/*
 * Wraps one private preferences file shared by the offer-wall code, with helpers to pass string
 * maps and AdInfo lists through JSON, hash with MD5, check downloaded APKs, sign request
 * parameters with a timestamp and Base64-encode text. Maps and lists are stored as JSON strings; a
 * stored value that does not parse as JSON reads back as an empty map or list.
 */
package com.talletra;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PrefUtil {

	private static final String PREFS_NAME = "talletra_prefs";
	/** 公共参数的存储键，HttpRequester 的静态上报读取它 */
	static final String PARAMS_KEY = "common_params";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	static String getString(Context context, String key) {
		return getString(context, key, "");
	}

	static String getString(Context context, String key, String defValue) {
		return getPrefs(context).getString(key, defValue);
	}

	static void putString(Context context, String key, String value) {
		// commit writes synchronously, so a read right after sees the value.
		getPrefs(context).edit().putString(key, value).commit();
	}

	static String mapToString(HashMap<String, String> map) {
		return new JSONObject(map).toString();
	}

	static HashMap<String, String> stringToMap(String str) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			// If the string does not parse, the map comes back empty.
			JSONObject jo = new JSONObject(str);
			Iterator<String> keys = jo.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, jo.getString(key));
			}
		} catch (JSONException e) {
		}
		return map;
	}

	/**
	 * MD5 十六进制摘要
	 */
	static String hash(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Hashes the bytes in the platform's default charset; any failure gives an empty
			// string.
			return HashUtil.encode(md.digest(str.getBytes()));
		} catch (Exception e) {
			return "";
		}
	}

	static boolean isValidApk(Context context, String path) {
		// A non-null archive info means the file parses as a package.
		return context.getPackageManager().getPackageArchiveInfo(path, 0) != null;
	}

	static boolean isDownloadComplete(Context context, String fileName) {
		// Looks under the storage root's download folder.
		return isValidApk(context, StoragePath.getStoragePath() + "/download/" + fileName);
	}

	static String serializeAppList(List<AdInfo> list) {
		JSONArray array = new JSONArray();
		for (AdInfo adInfo : list) {
			// Each element is the AdInfo's string form, which loadAppList reads back with
			// getString and AdInfo.parse.
			array.put(adInfo.toString());
		}
		return array.toString();
	}

	// the service's lists are shared between its threads
	static List<AdInfo> loadAppList(Context context, String key) {
		List<AdInfo> list = new CopyOnWriteArrayList<AdInfo>();
		String str = getString(context, key);
		// Nothing stored gives an empty list.
		if (str.length() == 0) {
			return list;
		}
		try {
			JSONArray array = new JSONArray(str);
			for (int i = 0; i < array.length(); i++) {
				list.add(AdInfo.parse(array.getString(i)));
			}
		} catch (JSONException e) {
		}
		return list;
	}

	/**
	 * 生成参数的时间戳与授权验证参数
	 */
	static String signParams(String params) {
		long t = System.currentTimeMillis();
		// The same t goes into the returned query and into the hashed text, whose input is params
		// + "&t=" + t + hash(hex of the joined key pieces), so the server can recompute auth from
		// the query.
		return "&t=" + t + "&auth=" + hash(params + "&t=" + t + hash(HashUtil.encode((AppConstants.authPrefix + AppConstants.authKey + AppConstants.authSalt).getBytes())));
	}

	static void saveParams(Context context, String params) {
		putString(context, PARAMS_KEY, params);
	}

	static String encode(String str) {
		// NO_WRAP keeps the output on one line, with no line breaks inside a query value.
		return Base64.encodeToString(str.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}
}
