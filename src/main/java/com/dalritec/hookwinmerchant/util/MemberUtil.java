/*
 * Saves and clears the logged-in member's profile in shared preferences through PreferencesUtils,
 * one string key per field plus an is_login flag that marks the session.
 */
package com.dalritec.hookwinmerchant.util;

import android.content.Context;

public class MemberUtil {
	/**
	 * Each argument is stored under a key spelled the same as the parameter, and is_login is set
	 * to true only after every field has been written.
	 */
	public static void saveMember(Context context, String user_id,
			String trader_id, String user_name, String user_cname,
			String header_img, String user_shop_ids, String sms_number,
			String member_number, String user_type) {
		PreferencesUtils.putString(context, "trader_id", trader_id);
		PreferencesUtils.putString(context, "user_id", user_id);
		PreferencesUtils.putString(context, "user_name", user_name);
		PreferencesUtils.putString(context, "user_cname", user_cname);
		PreferencesUtils.putString(context, "header_img", header_img);
		PreferencesUtils.putString(context, "user_shop_ids", user_shop_ids);
		PreferencesUtils.putString(context, "sms_number", sms_number);
		PreferencesUtils.putString(context, "member_number", member_number);
		PreferencesUtils.putString(context, "user_type", user_type);
		PreferencesUtils.putBoolean(context, "is_login", true);
	}

	/**
	 * Writes null to seven of the profile keys and sets is_login to false; user_id and user_name
	 * are not among the keys written here, so they keep their stored values.
	 */
	public static void clearMember(Context context) {
		PreferencesUtils.putString(context, "trader_id", null);
		PreferencesUtils.putString(context, "user_cname", null);
		PreferencesUtils.putString(context, "header_img", null);
		PreferencesUtils.putString(context, "user_shop_ids", null);
		PreferencesUtils.putString(context, "sms_number", null);
		PreferencesUtils.putString(context, "member_number", null);
		PreferencesUtils.putString(context, "user_type", null);
		PreferencesUtils.putBoolean(context, "is_login", false);
	}

}
