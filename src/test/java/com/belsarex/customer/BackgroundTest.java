package com.belsarex.customer;

import static android.net.ConnectivityManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.belsarex.service.MQTTService;
import com.belsarex.service.PlayerService;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Boot, update, network, keep-alive alarm, foreground, Firebase push. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	private final Host host = new Host();
	private final ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
	private Server server;

	@Before
	public void setUp() throws Exception {
		server = new Server(host.androidId);
	}

	@After
	public void tearDown() throws Exception {
		host.stop();
		server.close();
	}

	/** The ACTIONs of the service starts waiting now, taken out unrun. */
	private List<Integer> started() {
		shadowOf(Looper.getMainLooper()).idle();
		List<Integer> actions = new ArrayList<>();
		for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null;) actions.add(i.getIntExtra("ACTION", -1));
		return actions;
	}

	/** Starts the app's service for this push, as the push service does. */
	private void push(String action, String... extra) {
		Intent push = new Intent(action).setPackage(host.app.getPackageName());
		if (extra.length > 0) push.putExtra(extra[0], extra[1]);
		ServiceInfo s = host.app.getPackageManager().resolveService(push, 0).serviceInfo;
		host.app.startService(push.setClassName(s.packageName, s.name));
	}

	@Test
	public void bootAndPackageUpdateStartTheService() throws Exception {
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(List.of(0), started());
		host.register("Ann");
		host.app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		JSONObject c = server.await(host, "UPDATE_APP", 10000).getJSONObject("content");
		assertEquals("dev-" + host.androidId + " com.belsarex.customer " + host.androidId + " 1.0",
				c.get("clientid") + " " + c.get("package") + " " + c.get("androidid") + " " + c.get("version"));
	}

	/** Only a connected mobile or Wi-Fi network requests a reconnect (7); the screen listens. */
	@Test
	public void connectedMobileOrWifiRequestsReconnect() {
		host.launch();
		var cm = shadowOf(host.app.getSystemService(ConnectivityManager.class));
		int[][] cases = { { TYPE_WIFI, 1, 1 }, { TYPE_MOBILE, 1, 1 }, { TYPE_WIFI, 0, 0 }, { TYPE_ETHERNET, 1, 0 } };
		for (int[] c : cases) {
			started();
			cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, c[0], 0, true, c[1] == 1));
			host.app.sendBroadcast(new Intent(CONNECTIVITY_ACTION));
			assertEquals(c[2] == 1 ? List.of(7) : List.of(), started());
		}
	}

	/** ACTION 0 sets the alarm INTERVAL s ahead; it starts the service with its ACTION, bare it does not. */
	@Test
	public void keepAliveAlarmStartsTheService() throws Exception {
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(host.waitFor(() -> alarms.peekNextScheduledAlarm() != null, 10000));
		var alarm = alarms.peekNextScheduledAlarm();
		assertEquals(MQTTService.INTERVAL * 1000L, alarm.triggerAtTime - System.currentTimeMillis(), 5000);
		started();
		host.app.sendBroadcast(new Intent("belsarex.intent.action.ALARM"));
		alarm.operation.send();
		assertEquals(List.of(0), started());
	}

	@Test
	public void clientStartGoesForegroundAndSomeServiceStops() {
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(host.waitFor(() -> host.service(SomeService.class) != null, 10000));
		var n = shadowOf(host.service(MyService.class)).getLastForegroundNotification();
		assertEquals("Belsarex Services I'm active", n.extras.get("android.title") + " " + n.extras.get("android.text"));
		assertTrue(shadowOf(host.service(SomeService.class)).isStoppedBySelf());
	}

	/** Long after the last action the service stops, but a new token is published first. */
	@Test
	public void tokenRefreshPublishesTokenEvenWhenServiceWouldStop() throws Exception {
		host.prefs.edit().putLong("LAST_ACTION", System.currentTimeMillis() - 3600000).commit();
		push("com.google.firebase.INSTANCE_ID_EVENT");
		JSONObject m = server.await(host, "GCM_TOKEN", 10000);
		JSONObject c = m.getJSONObject("content");
		assertEquals("belsarex_services/netinfo " + FirebaseInstanceId.getInstance().getToken() + " " + host.androidId,
				m.get("topic") + " " + c.get("token") + " " + c.get("androidid"));
		assertTrue(host.waitFor(() -> shadowOf(host.service(MyService.class)).isStoppedBySelf(), 10000));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** A data message starts the service (ACTION 0: the alarm); a notification plays chickens_sound to the end. */
	@Test
	public void pushMessagesStartServiceAndPlaySound() {
		List<ShadowMediaPlayer> players = host.sounds(3000);
		push("com.google.firebase.MESSAGING_EVENT", "news", "1");
		assertTrue(host.waitFor(() -> alarms.peekNextScheduledAlarm() != null, 10000));
		push("com.google.firebase.MESSAGING_EVENT", "gcm.notification.body", "Hi");
		assertTrue(host.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			return !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.END;
		}, 10000));
		assertEquals(R.raw.chickens_sound, players.get(0).getSourceResId());
		assertEquals(3000, players.get(0).getCurrentPositionRaw());
		Robolectric.buildIntentService(PlayerService.class, new Intent()).create().handleIntent(); // no sound: nothing to stop
	}
}
