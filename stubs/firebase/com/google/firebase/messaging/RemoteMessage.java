// Stand-in for the Firebase SDK: FCM push needs a Firebase project's keys and
// Google's servers, which can't be had here. Reads a push message from a Bundle:
// "from", data fields, and "gcm.notification.body" as the notification.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private final Bundle bundle;

	public RemoteMessage(Bundle bundle) {
		this.bundle = bundle != null ? bundle : new Bundle();
	}

	public String getFrom() {
		return bundle.getString("from");
	}

	// String values, minus "from" and the gcm./google. keys
	@SuppressWarnings("deprecation") // Bundle.get: values may be of any type
	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<>();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value instanceof String && !key.equals("from")
					&& !key.startsWith("gcm.") && !key.startsWith("google.")) {
				data.put(key, (String) value);
			}
		}
		return data;
	}

	public Notification getNotification() {
		String body = bundle.getString("gcm.notification.body");
		return body != null ? new Notification(body) : null;
	}

	public static class Notification {
		private final String body;

		Notification(String body) {
			this.body = body;
		}

		public String getBody() {
			return body;
		}
	}
}
