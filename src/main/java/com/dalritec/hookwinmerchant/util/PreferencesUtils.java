package com.dalritec.hookwinmerchant.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The logged-in user's settings, kept in the "userinfo" preferences file.
 */
public class PreferencesUtils {
	private static final String NAME = "userinfo";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/** The stored text, or null when the key is not set. */
	public static String getString(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	/** Stores value under key; a null value removes the key. */
	public static void putString(Context context, String key, String value) {
		if (value == null) {
			prefs(context).edit().remove(key).commit();
		} else {
			prefs(context).edit().putString(key, value).commit();
		}
	}

	/** The stored flag, false when the key is not set. */
	public static boolean getBoolean(Context context, String key) {
		return prefs(context).getBoolean(key, false);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}
}
