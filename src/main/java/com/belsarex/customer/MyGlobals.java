/*
 * Preference key names shared across the app, plus a helper that copies the current token from the
 * local database into preferences.
 */
package com.belsarex.customer;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.belsarex.service.NannyDatabaseHelper;

import java.util.List;

public class MyGlobals {
	public static final String TOKEN_CHECKED = "TOKEN_CHECKED";
	public static final String APP_DEAD = "APP_DEAD";
	public static final String ERROR_NAME = "ERROR_NAME";
	public static final String START_REG = "START_REG";
	public static final String LATEST_VERSION = "LATEST_VERSION";
	public static final String IS_NET_ENABLED = "IS_NET_ENABLED";
	public static final String IS_GPS_ENABLED = "IS_GPS_ENABLED";
	public static final String TOKEN = "TOKEN";
	

	/**
	 * Takes the newest row whose date is not in the future (julianday difference >= 0, sorted by
	 * date descending), stores its token under TOKEN, and returns true only if it differs from the
	 * stored value. Example: stored "a", newest row "b" stores "b" and returns true. With no rows,
	 * nothing is written and false is returned.
	 */
	public static boolean checkActiveToken(Context context) {
		boolean changed = false;
		NannyDatabaseHelper dbHelper = new NannyDatabaseHelper(context);
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"MyPrefs", Context.MODE_PRIVATE);

		List<ContentValues> rows = dbHelper.getRows(
				"julianday('now') - julianday(date) >= 0", "ORDER BY date DESC");
		if (rows.size() > 0) {
			String token = rows.get(0).getAsString("token");
			String oldtoken = sharedPreferences.getString(MyGlobals.TOKEN, "");
			sharedPreferences.edit().putString(MyGlobals.TOKEN, token).commit();
			if (!token.equals(oldtoken)) {
				changed = true;
			}
		}
		return changed;
	}
}
