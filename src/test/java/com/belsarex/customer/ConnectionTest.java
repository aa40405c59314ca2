package com.belsarex.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.belsarex.service.ConnectionDatabaseHelper;
import com.belsarex.service.MQTTClient;
import com.belsarex.service.MQTTService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The MQTT connection, through a relay to the broker that can drop it or refuse it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	private final Host host = new Host();
	private final Relay relay = new Relay();
	private final Server server = new Server(host.androidId);

	public ConnectionTest() throws Exception {
		host.prefs.edit().putString("MQTT_SERVER", "tcp://localhost:" + relay.socket.getLocalPort()).commit();
	}

	@After
	public void tearDown() throws Exception {
		host.stop();
		server.close();
		relay.socket.close();
		relay.cut();
	}

	@Test
	public void iconFollowsConnection() throws Exception {
		MainActivity activity = host.launch().get();
		View nowifi = activity.findViewById(R.id.imageView02), wifi = activity.findViewById(R.id.imageView03);
		assertEquals(View.VISIBLE, nowifi.getVisibility());
		assertEquals(View.GONE, wifi.getVisibility());
		assertTrue(host.waitFor(() -> wifi.getVisibility() == View.VISIBLE && nowifi.getVisibility() == View.GONE, 10000));
		relay.cut();
		assertTrue(host.waitFor(() -> nowifi.getVisibility() == View.VISIBLE && wifi.getVisibility() == View.GONE, 10000));
	}

	@Test
	public void aliveOnConnectDeadByWill() throws Exception {
		run(MQTTService.NONE, null);
		JSONObject alive = server.await(host, "CONNECTION_STATUS", 10000);
		assertEquals("belsarex_services/netinfo", alive.getString("topic"));
		assertEquals("I am alive", alive.getJSONObject("content").getString("status"));
		relay.cut();
		JSONObject dead = server.await(host, "CONNECTION_STATUS", 10000);
		assertEquals("belsarex_services/netinfo", dead.getString("topic"));
		assertEquals("I am dead", dead.getJSONObject("content").getString("status"));
	}

	@Test
	public void queuedWhileDownSentInOrderOnReconnect() throws Exception {
		host.prefs.edit().putBoolean("KEEP_RUNNING", true).commit();
		relay.down = true;
		run(MyMessageHandler.SEND_GCM_TOKEN, "t1");
		host.stop();
		assertTrue(MQTTClient.hasMessages(host.app));
		run(MyMessageHandler.SEND_GCM_TOKEN, "t2");
		relay.down = false;
		run(MQTTService.MQTT_RECONNECT, null);
		assertFalse(MQTTClient.hasMessages(host.app));
		assertEquals("t1", token());
		assertEquals("t2", token());
	}

	@Test
	public void connectionsRequestedOnceAndKept() throws Exception {
		host.register("Ann");
		String me = "dev-" + host.androidId, other = "other-" + host.androidId;
		ConnectionDatabaseHelper db = new ConnectionDatabaseHelper(host.app);
		db.insertRow("Old", null, "old-" + host.androidId, "p", 1);
		run(MQTTService.NONE, null);
		assertNotNull(server.await(host, "CONNECTIONS_REQ", 10000));
		// the request's publish returns once the broker has acknowledged it: cut only then, or the
		// unacknowledged request is rightly sent again on reconnect (QoS 1)
		shadowOf(((MyService) host.service(MyService.class)).mServiceLooper).idle();
		relay.cut();
		assertTrue(host.waitFor(() -> !host.prefs.getBoolean("MQTT_CONNECTED", true), 10000));
		run(MQTTService.MQTT_RECONNECT, null);
		run(MQTTService.NONE, null);

		JSONObject bob = new JSONObject().put("name", "Bob").put("clientid", other).put("package", "p").put("alive", 1);
		server.send(me, "CONNECTIONS_RESP", new JSONArray().put(bob));
		assertTrue(host.waitFor(() -> db.rowExists(other), 10000));
		assertEquals(1, db.getRows(null, null).size());
		server.send(me, other, "CONNECTION_STATUS", new JSONObject().put("clientid", other).put("status", "I am dead"));
		assertTrue(host.waitFor(() -> !db.getAlive(other), 10000));
		assertNull(server.take("CONNECTIONS_REQ"));
		// a status from a device not in the table asks for the connections again
		server.send(me, "x" + other, "CONNECTION_STATUS", new JSONObject().put("clientid", "x" + other).put("status", "I am alive"));
		assertNotNull(server.await(host, "CONNECTIONS_REQ", 10000));
	}

	@Test
	public void idleServiceStopsUnlessKeptOrQueued() throws Exception {
		host.prefs.edit().putLong("LAST_ACTION", System.currentTimeMillis() - 660000).commit();
		assertTrue(stopped(run(MQTTService.NONE, null)));
		relay.down = true;
		assertFalse(stopped(run(MyMessageHandler.SEND_GCM_TOKEN, "t")));
		assertTrue(MQTTClient.hasMessages(host.app));
		host.stop();
		relay.down = false;
		run(MQTTService.MQTT_REPUBLISH, null);
		assertEquals("t", token());
		host.stop();
		host.prefs.edit().putBoolean("KEEP_RUNNING", true).commit();
		assertFalse(stopped(run(MQTTService.NONE, null)));
		host.prefs.edit().putBoolean("KEEP_RUNNING", false).commit();
		host.launch();
		host.prefs.edit().putLong("LAST_ACTION", System.currentTimeMillis() - 660000).commit();
		assertFalse(stopped(run(MQTTService.NONE, null)));
	}

	@Test
	public void connectionQueries() {
		ConnectionDatabaseHelper db = new ConnectionDatabaseHelper(host.app);
		assertTrue(db.insertRow("Ann", "g1", "c1", "p", 0).getAsInteger("auto_id") > 0);
		db.insertRow("Bob", "g1", "c2", "p", 1);
		db.insertRow("O'Neil", null, "c3", "p", 1);
		assertFalse(db.getAlive("c1"));
		assertTrue(db.getAlive("c3"));
		assertFalse(db.getAlive("c9"));
		assertEquals("c3", db.getClientid("O'Neil"));
		assertNull(db.getClientid("Zed"));
		assertTrue(db.nameExists("Bob"));
		assertFalse(db.nameExists("Zed"));
		assertEquals("g1", db.getGroep("c1"));
		assertNull(db.getGroep("c3"));
		assertEquals(1, db.isGroepAlive("g1"));
		db.setAlive("c2", 0);
		assertEquals(0, db.isGroepAlive("g1"));
	}

	/** Starts the service with this action and waits until its thread has handled it. */
	private MyService run(int action, String strvar) {
		MyService.requestAction(host.app, action, strvar);
		host.runServices();
		MyService service = (MyService) host.service(MyService.class);
		shadowOf(service.mServiceLooper).idle();
		return service;
	}

	private boolean stopped(MyService service) {
		return shadowOf(service).isStoppedBySelf();
	}

	private String token() throws Exception {
		return server.await(host, "GCM_TOKEN", 10000).getJSONObject("content").getString("token");
	}

	/** Carries the app's connection to the broker: cut() drops it abruptly, down refuses new ones. */
	static class Relay extends Thread {
		final ServerSocket socket;
		final List<Socket> open = new CopyOnWriteArrayList<>();
		volatile boolean down;

		Relay() throws IOException {
			socket = new ServerSocket(0);
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			try {
				while (true) {
					Socket app = socket.accept();
					if (down) {
						app.close();
						continue;
					}
					Socket broker = new Socket("localhost", 1883);
					open.add(app);
					open.add(broker);
					pipe(app, broker);
					pipe(broker, app);
				}
			} catch (IOException e) {
				// closed
			}
		}

		private void pipe(Socket in, Socket out) {
			new Thread(() -> {
				try (in; out) {
					in.getInputStream().transferTo(out.getOutputStream());
				} catch (IOException e) {
					// cut
				}
			}).start();
		}

		void cut() throws IOException {
			for (Socket s : open) s.close();
		}
	}
}
