package com.belsarex.customer;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Plays the Belsarex server (and other devices) on the broker: keeps what this test's device
 * publishes on belsarex_services/# and answers on a device topic.
 */
public class Server implements MqttCallback {
	public static final String ID = "belsarex-server";
	private final MqttClient client;
	private final String androidId;
	private final List<JSONObject> received = new ArrayList<>();

	public Server(String androidId) throws MqttException {
		this.androidId = androidId;
		client = new MqttClient("tcp://localhost:1883", "server-" + UUID.randomUUID(), new MemoryPersistence());
		client.setCallback(this);
		client.connect();
		client.subscribe("belsarex_services/#", 1);
	}

	/**
	 * The first kept message of this type from the device, taken out of the list; null when none.
	 * Each one holds its topic under "topic".
	 */
	public synchronized JSONObject take(String mtype) {
		for (JSONObject message : received) {
			if (message.optString("mtype").equals(mtype)) {
				received.remove(message);
				return message;
			}
		}
		return null;
	}

	/** Waits, running the host's services, for a message of this type; null when none comes. */
	public JSONObject await(Host host, String mtype, long ms) {
		JSONObject[] found = new JSONObject[1];
		host.waitFor(() -> (found[0] = take(mtype)) != null, ms);
		return found[0];
	}

	/** Sends {clientid, mtype, content} to belsarex_services/device/clientid, from sender. */
	public void send(String clientid, String sender, String mtype, Object content) throws Exception {
		JSONObject message = new JSONObject().put("clientid", sender).put("mtype", mtype).put("content", content);
		client.publish("belsarex_services/device/" + clientid, message.toString().getBytes(StandardCharsets.UTF_8), 1, false);
	}

	public void send(String clientid, String mtype, Object content) throws Exception {
		send(clientid, ID, mtype, content);
	}

	public void close() throws MqttException {
		client.disconnect();
		client.close();
	}

	@Override
	public synchronized void messageArrived(String topic, MqttMessage message) throws Exception {
		JSONObject json = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8));
		if (androidId.equals(json.optString("androidid"))) received.add(json.put("topic", topic));
	}

	@Override
	public void connectionLost(Throwable cause) {
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}
}
