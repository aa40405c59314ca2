/*
 * Forwards the int "ACTION" extra of an alarm broadcast to the service class that
 * MQTTService.getMyService returns. Broadcasts without extras are ignored, and a missing ACTION is
 * sent as 0.
 */
package com.belsarex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && intent.getExtras() != null) {
			Log.i("BelsarexServices", "AlarmReceiver");
			
			int ACTION = intent.getIntExtra("ACTION", 0);
			Intent myIntent = new Intent(context, MQTTService.getMyService(context));
			myIntent.putExtra("ACTION", ACTION);
			context.startService(myIntent);
			
			Log.i("BelsarexServices", "AlarmReceiver done");
		}
	}

}
