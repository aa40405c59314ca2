/*
 * Handles incoming Firebase messages. A non-empty data payload only pings MyService with the NONE
 * action. A notification payload starts PlayerService with the chickens_sound raw resource id in
 * the "resid" extra. A message carrying both payloads triggers both actions.
 */
package com.belsarex.customer;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belsarex.service.PlayerService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	public MyFirebaseMessagingService() {
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.i("BelsarexServices", "MyFirebaseMessagingService onMessageReceived");

		Log.d("BelsarexServices", "From: " + remoteMessage.getFrom());

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			Log.d("BelsarexServices", "Message data payload: " + remoteMessage.getData());
			MyService.requestAction(this, MyService.NONE);
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			Log.d("BelsarexServices", "Message Notification Body: " + remoteMessage.getNotification().getBody());
			Intent service = new Intent(this, PlayerService.class);
			service.putExtra("resid", R.raw.chickens_sound);
			startService(service);
		}
	}
}
