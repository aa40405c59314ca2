/*
 * Receives Firebase instance-ID token refreshes and forwards each new token to MQTTService as a
 * SEND_GCM_TOKEN action, logging it on the way; getToken reads the current token directly.
 */
package com.belsarex.customer;

import android.content.Context;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.belsarex.service.MQTTMessageHandler;
import com.belsarex.service.MQTTService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
	@Override
	public void onTokenRefresh() {
		// Get updated InstanceID token.
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		refreshToken(this, refreshedToken);
	}

	public static String getToken() {
		return FirebaseInstanceId.getInstance().getToken();
	}

	/**
	 * Static, so any component with a Context can push a token through the same path.
	 */
	public static void refreshToken(Context context, String refreshedToken) {
		Log.d("BelsarexServices", "Refreshed token: " + refreshedToken);
		MQTTService.requestAction(context, MQTTMessageHandler.SEND_GCM_TOKEN, refreshedToken);
	}
}
