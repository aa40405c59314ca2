package com.belsarex.customer;

import android.content.Intent;

import com.belsarex.service.MQTTClient;
import com.belsarex.service.MQTTService;

import java.util.ArrayList;

/**
 * The customer app's MQTT service: its own message handler, the device topic only, and the
 * keep-alive alarm.
 */
public class MyService extends MQTTService {

	@Override
	public void startClient() {
		messageHandler = new MyMessageHandler(this);
		mqttTopics = new ArrayList<String>();
		mqttClient = new MQTTClient(this);
		mqttClient.connect();
		// SomeService takes the same notification id and stops at once, which hides the icon
		startForeground();
		startService(new Intent(this, SomeService.class));
	}

	@Override
	public void setAlarm() {
		setAlarm(this, NONE, INTERVAL);
	}
}
