package com.bralaria.ads;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values of one SharedPreferences file. getLong answers 1111111111L for a key never written,
 * which the callers read as "never".
 */
public class PrefsStore {

	private SharedPreferences prefs;

	public PrefsStore(Context context, String name) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getValue(String key) {
		return prefs.getString(key, null);
	}

	public void putValue(String key, String value) {
		// commit() writes synchronously, so the value is on disk when this returns.
		prefs.edit().putString(key, value).commit();
	}

	public int getInt(String key) {
		// A missing int reads as 0 and a missing string as null.
		return prefs.getInt(key, 0);
	}

	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public long getLong(String key) {
		return prefs.getLong(key, 1111111111L);
	}

	public void putLong(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}
}
