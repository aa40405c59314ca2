/*
 * Location flow for the main screen: startLocations checks permission and GPS before starting GPS
 * updates, and each outcome or fix is reported to MainActivity as an integer UI update. A fix is
 * packed into JSON with device name, token, package and MQTT client id and sent through MyService
 * as LOCATION_RESP.
 */
package com.belsarex.customer;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.belsarex.service.Locator;
import com.belsarex.service.MQTTService;

import org.json.JSONObject;

public class MyLocation extends Locator {

	public MyLocation(Context context) {
		super(context);
	}

	@Override
	public void startLocations() {

		checkProviders();
		if (this.hasPermission()) {
			if (this.isGPSEnabled()) {
				stopLocations();
				startGPSLocations();
			} else {
				MyService.updateUI("MainActivity", context, GPS_DISABLED);
			}
		} else {
			MQTTService.updateUI("MainActivity", context, NO_PERMISSION);
		}
	}
	
	@Override
	public void gpsTimeout(){
		MQTTService.updateUI("MainActivity", context
				, GPS_TIMEOUT);
	}
	
	@Override
	public void processLocation(Location location ,String provider){
		Log.i("BelsarexServices", "Sending valid location");
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("latitude", location.getLatitude());
			jObj.put("longitude", location.getLongitude());
			jObj.put("provider", provider);
			jObj.put("name", sharedPreferences.getString("DEVICE_NAME", ""));
			jObj.put("token", sharedPreferences.getString(MyGlobals.TOKEN, ""));
			jObj.put("package", context.getPackageName());
			jObj.put("clientid",sharedPreferences.getString("MQTT_CLIENTID", ""));
			MyService.requestAction(context, MyMessageHandler.LOCATION_RESP, jObj.toString());			
			MyService.updateUI("MainActivity", context, MyMessageHandler.LOCATION_RESP);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
