package com.belsarex.service;

import android.content.Context;
import android.content.SharedPreferences;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The count of unread messages, kept in MyPrefs and shown on the launcher icon.
 */
public class BadgeManager {
	private final Context context;
	private final SharedPreferences sharedPreferences;

	public BadgeManager(Context context) {
		this.context = context;
		sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
	}

	public void incBadgeCount(int n) {
		saveCount(getCount() + n);
	}

	/**
	 * Sets the count to the messages still unread, those with an urgency above 0.
	 */
	public void setBadgeCount() {
		MessageDatabaseHelper messageDbHelper = new MessageDatabaseHelper(context);
		saveCount(messageDbHelper.getRows("urgency > 0", null).size());
	}

	public int getCount() {
		return sharedPreferences.getInt("BADGE_COUNT", 0);
	}

	private void saveCount(int count) {
		sharedPreferences.edit().putInt("BADGE_COUNT", count).commit();
		ShortcutBadger.applyCount(context, count);
	}
}
