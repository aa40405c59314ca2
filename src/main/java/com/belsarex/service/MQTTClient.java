package com.belsarex.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The service's MQTT connection (Paho). The broker is the MQTT_SERVER setting; messages published
 * while not connected wait in MyPrefs until the next connect or rePublish.
 */
public class MQTTClient implements MqttCallback {
	public static final String NETINFO = "belsarex_services/netinfo";
	public static final String DEVICE = "belsarex_services/device/";
	private static final String QUEUE = "MQTT_QUEUE";
	private static final int QOS = 1;

	private final MQTTService service;
	private final SharedPreferences sharedPreferences;
	private MqttClient client;
	private String deviceTopic;

	public MQTTClient(MQTTService service) {
		this.service = service;
		sharedPreferences = service.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		if (sharedPreferences.getString("MQTT_CLIENTID", "").isEmpty()) {
			sharedPreferences.edit().putString("MQTT_CLIENTID", Globals.getAndroidId(service)).commit();
		}
	}

	public synchronized void connect() {
		String server = sharedPreferences.getString("MQTT_SERVER", "tcp://localhost:1883");
		String clientid = sharedPreferences.getString("MQTT_CLIENTID", "");
		setConnected(false);
		try {
			if (client == null || !client.getClientId().equals(clientid)) {
				if (client != null) client.close();
				client = new MqttClient(server, clientid, new MemoryPersistence());
				client.setCallback(this);
			}
			MqttConnectOptions options = new MqttConnectOptions();
			options.setCleanSession(false);
			if (service.mqttUsername != null) options.setUserName(service.mqttUsername);
			if (service.mqttPassword != null) options.setPassword(service.mqttPassword.toCharArray());
			String will = service.messageHandler.createConStatMessage("I am dead");
			options.setWill(NETINFO, will.getBytes(StandardCharsets.UTF_8), QOS, false);
			client.connect(options);

			deviceTopic = DEVICE + clientid;
			client.subscribe(deviceTopic, QOS);
			if (service.mqttTopics != null) {
				for (String topic : service.mqttTopics) client.subscribe(topic, QOS);
			}
			Log.i("BelsarexServices", "MQTT connected as " + clientid);
			setConnected(true);
			publish(service.messageHandler.createMessage(MQTTMessageHandler.CONNECTION_STATUS, null, null));
			MQTTService.updateConnections(service);
			MQTTService.requestAction(service, MQTTService.MQTT_CONNECTED);
			rePublish();
		} catch (MqttException e) {
			Log.e("BelsarexServices", "MQTT connect: " + e);
		}
	}

	/**
	 * Publishes m[0] on m[1] (the netinfo topic when null), or queues it while not connected.
	 */
	public void publish(String[] m) {
		if (m == null) return;
		String topic = m[1] == null ? NETINFO : m[1];
		if (isConnected()) {
			try {
				client.publish(topic, m[0].getBytes(StandardCharsets.UTF_8), QOS, false);
				return;
			} catch (MqttException e) {
				Log.e("BelsarexServices", "MQTT publish: " + e);
			}
		}
		queue(service, topic, m[0]);
	}

	private static synchronized void queue(Context context, String topic, String payload) {
		SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		try {
			JSONArray queue = new JSONArray(prefs.getString(QUEUE, "[]"));
			queue.put(new JSONObject().put("topic", topic).put("payload", payload));
			prefs.edit().putString(QUEUE, queue.toString()).commit();
		} catch (JSONException e) {
			Log.e("BelsarexServices", "MQTT queue: " + e);
		}
	}

	private static synchronized JSONArray takeQueue(Context context) throws JSONException {
		SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		JSONArray queue = new JSONArray(prefs.getString(QUEUE, "[]"));
		prefs.edit().remove(QUEUE).commit();
		return queue;
	}

	public static boolean hasMessages(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		return !prefs.getString(QUEUE, "[]").equals("[]");
	}

	/**
	 * Publishes the queued messages in order; those that still can't go are queued again.
	 */
	public void rePublish() {
		try {
			JSONArray queue = takeQueue(service);
			for (int i = 0; i < queue.length(); i++) {
				JSONObject message = queue.getJSONObject(i);
				publish(new String[] { message.getString("payload"), message.getString("topic") });
			}
		} catch (JSONException e) {
			Log.e("BelsarexServices", "MQTT rePublish: " + e);
		}
	}

	public void reStart(ArrayList<String> topics) {
		service.mqttTopics = topics;
		disConnect();
		connect();
	}

	public boolean isConnected() {
		return client != null && client.isConnected();
	}

	public void unSubscribe() {
		try {
			if (isConnected()) {
				client.unsubscribe(deviceTopic);
				if (service.mqttTopics != null) {
					for (String topic : service.mqttTopics) client.unsubscribe(topic);
				}
			}
		} catch (MqttException e) {
			Log.e("BelsarexServices", "MQTT unsubscribe: " + e);
		}
	}

	public synchronized void disConnect() {
		try {
			if (isConnected()) client.disconnect();
		} catch (MqttException e) {
			Log.e("BelsarexServices", "MQTT disconnect: " + e);
		}
		setConnected(false);
		MQTTService.updateConnections(service);
	}

	public synchronized void close() {
		disConnect();
		try {
			if (client != null) client.close();
		} catch (MqttException e) {
			Log.e("BelsarexServices", "MQTT close: " + e);
		}
		client = null;
	}

	private void setConnected(boolean connected) {
		sharedPreferences.edit().putBoolean("MQTT_CONNECTED", connected).commit();
	}

	@Override
	public void connectionLost(Throwable cause) {
		Log.w("BelsarexServices", "MQTT connection lost: " + cause);
		setConnected(false);
		MQTTService.updateConnections(service);
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		service.messageHandler.processMessage(new String(message.getPayload(), StandardCharsets.UTF_8));
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}
}
