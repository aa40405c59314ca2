/*
 * Turns system broadcasts into start requests for the service class chosen by
 * MQTTService.getMyService. The rule for choosing a branch is an exact match on the intent action,
 * and unmatched actions only log. Connectivity changes also log every extra at verbose level
 * before the network is checked.
 */
package com.belsarex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

/**
 * Boot starts the service with ACTION NONE and a package update starts it with UPDATE_APP. A
 * usable network requests MQTT_RECONNECT.
 */
public class AndroidListener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("BelsarexServices", "AndroidListener");
		Log.i("BelsarexServices", intent.getAction());

		String action = intent.getAction();
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			connectivityChange(context, intent);
	    } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
	        bootCompleted(context);
	    } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED) || 
	    		action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
	    	// The package in the intent data is not checked, so both replace actions lead to the
	    	// same UPDATE_APP request.
	    	upgrade(context, intent);
	    }

		Log.i("BelsarexServices", "AndroidListener done");
	}
	
	private void upgrade(Context context, Intent intent) {
        Intent myIntent = new Intent(context, MQTTService.getMyService(context));
        myIntent.putExtra("ACTION", MQTTMessageHandler.UPDATE_APP);
        context.startService(myIntent);	
	}

	private void bootCompleted(Context context) {
        Intent myIntent = new Intent(context, MQTTService.getMyService(context));
        myIntent.putExtra("ACTION", MQTTService.NONE);
        context.startService(myIntent);	
	}

	private void connectivityChange(Context context, Intent intent) {

		// Logs each extra key and value for debugging only; the decision below uses the active
		// network, not these extras.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key: extras.keySet())
			{
				Log.v("BelsarexServices", "key ["+key+"]: "+extras.get(key));
			}
		}  

		ConnectivityManager cManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null result means no active network, and nothing is requested.
		NetworkInfo activeNetwork = cManager.getActiveNetworkInfo();		
		if (activeNetwork != null) {
			int type = activeNetwork.getType();
			// Only mobile or Wi-Fi networks that are actually connected trigger MQTT_RECONNECT. Other
			// types, disconnects and no network are ignored.
			if (type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_WIFI) {
				if (activeNetwork.isConnected()) {
			        MQTTService.requestAction(context, MQTTService.MQTT_RECONNECT, true); 
				}
			}
		}
	}
}
