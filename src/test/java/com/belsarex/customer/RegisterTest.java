/*
 * Walks the registration screen with the test's Server as the broker: the typed name goes out as
 * NAME_REQ, NAME_RESP shows the confirm step, REGISTER_REQ and REGISTER_RESP turn the pager into
 * the Messages and Nanny tabs, APP_BLOCKED makes MyService stop itself, and Retry clears the
 * stored flags. Until registered the app is addressed by the bare Android id, afterwards by "dev-"
 * plus it. Popups are checked by their first line's text and colour and whether a spinner follows.
 */
package com.belsarex.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsarex.service.MessagesFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Registration: name, confirm, register, blocked, retry; the test plays the server. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	private final Host host = new Host();
	private final Server server;
	private MainActivity activity;

	public RegisterTest() throws Exception {
		// Fields initialise before the constructor body, so host's Android id exists when the
		// server is made with it.
		server = new Server(host.androidId);
	}

	@After
	public void tearDown() throws Exception {
		host.stop();
		server.close();
	}

	private void launchConnected() {
		activity = host.launch().get();
		connected();
	}

	private void connected() {
		// MQTT_CONNECTED in the preferences is polled while the services run.
		assertTrue(host.waitFor(() -> host.prefs.getBoolean("MQTT_CONNECTED", false), 10000));
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private void click(int id) {
		// The services run right after the click, so the start the click queued is handled before
		// any assert.
		view(id).performClick();
		host.runServices();
	}

	private void assertPopup(String text, int colour, boolean spinner) {
		PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ViewGroup content = (ViewGroup) popup.getContentView();
		TextView line = (TextView) content.getChildAt(0);
		assertEquals(text, line.getText().toString());
		assertEquals(colour, line.getCurrentTextColor());
		// The second child is a ProgressBar only on the waiting steps.
		assertEquals(spinner, content.getChildAt(1) instanceof ProgressBar);
	}

	/** Sends the typed name; the server answers NAME_RESP with name and token. */
	private JSONObject askName(String typed, String name, String token) throws Exception {
		((EditText) view(R.id.et_name)).setText(typed);
		click(R.id.bt_send_name);
		assertPopup("Acquiring your name", Color.BLUE, true);
		JSONObject req = server.await(host, "NAME_REQ", 5000);
		// Sent to the bare Android id, as the device is not yet registered.
		server.send(host.androidId, "NAME_RESP", new JSONObject().put("name", name).put("token", token));
		// relativeLayout4 is the confirm step the answer brings up.
		assertTrue(host.waitFor(() -> view(R.id.relativeLayout4).isShown(), 5000));
		return req;
	}

	@Test
	public void sendNameOnlyWhileConnectedAndNotEmpty() throws Exception {
		activity = host.launch().get();
		((EditText) view(R.id.et_name)).setText("alice");
		// Not connected yet, and services are not run: the click only shows a wait popup.
		view(R.id.bt_send_name).performClick();
		assertPopup("Please wait until connected", Color.BLUE, false);

		connected();
		((EditText) view(R.id.et_name)).setText("");
		// Connected now, yet an empty name shows the same popup and sends nothing.
		click(R.id.bt_send_name);
		assertPopup("Please wait until connected", Color.BLUE, false);
		JSONObject req = askName("alice", "Alice", "t1");
		assertEquals("belsarex_services/netinfo", req.getString("topic"));
		JSONObject content = req.getJSONObject("content");
		assertEquals("alice", content.getString("name"));
		// Before registering, the bare Android id is the client id.
		assertEquals(host.androidId, content.getString("clientid"));
		// The empty send made no second NAME_REQ.
		assertNull(server.take("NAME_REQ"));
	}

	@Test
	public void nameRespConfirmsErrorAndWrongHideStep2() throws Exception {
		launchConnected();
		// an answer reaching a screen that opened no popup (made anew since the request)
		server.send(host.androidId, "NAME_RESP", new JSONObject().put("name", "Alice").put("token", "t0"));
		assertTrue(host.waitFor(() -> view(R.id.relativeLayout4).isShown(), 5000));
		click(R.id.bt_wrong);
		askName("alice", "Alice", "t1");
		// The confirm step shows the name from the answer, not the typed one, and the token is
		// stored.
		assertEquals("Alice", ((TextView) view(R.id.textView4)).getText().toString());
		assertEquals("t1", host.prefs.getString(MyGlobals.TOKEN, null));
		assertFalse(shadowOf(host.app).getLatestPopupWindow().isShowing());

		click(R.id.bt_wrong);
		// A second Wrong hides the confirm step again.
		assertEquals(View.GONE, view(R.id.relativeLayout4).getVisibility());

		askName("alice", "Alice", "t1");
		server.send(host.androidId, "ERROR_NAME", new JSONObject().put("error", "Name taken"));
		assertTrue(host.waitFor(() -> !view(R.id.relativeLayout4).isShown(), 5000));
		// ERROR_NAME hides the confirm step and shows its error in red with no spinner.
		assertPopup("Name taken", Color.RED, false);
	}

	@Test
	public void registerSwapsToTabsOnTheNewDeviceTopic() throws Exception {
		launchConnected();
		askName("alice", "Alice B", "t1");
		click(R.id.bt_register);
		assertPopup("Regisering on the network", Color.BLUE, true);
		// The request carries the name and token from NAME_RESP, the Android id, the package and a
		// version.
		JSONObject reg = server.await(host, "REGISTER_REQ", 5000).getJSONObject("content");
		assertEquals("Alice B", reg.getString("name"));
		assertEquals("t1", reg.getString("token"));
		assertEquals(host.androidId, reg.getString("androidid"));
		assertEquals("com.belsarex.customer", reg.getString("package"));
		assertTrue(reg.has("version"));

		String dev = "dev-" + host.androidId;
		server.send(host.androidId, "REGISTER_RESP",
				new JSONObject().put("name", "Alice B").put("clientid", dev).put("phone", "+6512345"));
		MainActivity.MyFragmentPagerAdapter tabs = (MainActivity.MyFragmentPagerAdapter) ((ViewPager) view(R.id.pager)).getAdapter();
		// Two pages in the adapter mean the tabs have replaced the registration screen.
		assertTrue(host.waitFor(() -> tabs.getCount() == 2, 10000));
		assertTrue(tabs.getItem(0) instanceof MessagesFragment);
		assertTrue(tabs.getItem(1) instanceof NannyFragment);
		assertEquals("Alice B", host.prefs.getString("DEVICE_NAME", null));
		assertEquals(dev, host.prefs.getString("MQTT_CLIENTID", null));
		assertEquals("+6512345", host.prefs.getString("PHONE_NUMBER", null));
		assertTrue(host.prefs.getBoolean("REGISTERED", false));

		// the client listens on the new device topic
		server.send(dev, "NAME_RESP", new JSONObject().put("name", "x").put("token", "t2"));
		assertTrue(host.waitFor(() -> "t2".equals(host.prefs.getString(MyGlobals.TOKEN, null)), 5000));
		// registered: no second REGISTER_REQ
		MyService.requestAction(host.app, 6, "Alice B");
		// await gives null when nothing comes within the 1.5 seconds.
		assertNull(server.await(host, "REGISTER_REQ", 1500));
	}

	@Test
	public void appBlockedUnsubscribesAndStops() throws Exception {
		host.register("Bob");
		String dev = "dev-" + host.androidId;
		launchConnected();
		server.send(dev, "APP_BLOCKED", new JSONObject());
		// MyService stops itself after APP_BLOCKED, which also clears REGISTERED and
		// MQTT_CONNECTED.
		assertTrue(host.waitFor(() -> shadowOf(host.service(MyService.class)).isStoppedBySelf(), 5000));
		assertTrue(host.prefs.getBoolean("APP_BLOCKED", false));
		assertFalse(host.prefs.getBoolean("REGISTERED", true));
		assertFalse(host.prefs.getBoolean("MQTT_CONNECTED", true));

		// unsubscribed: the broker keeps nothing for the device while it is away
		server.send(dev, "NAME_RESP", new JSONObject().put("name", "x").put("token", "t9"));
		// The flag is removed so that the service asked for again can connect.
		host.prefs.edit().remove("APP_BLOCKED").commit();
		MyService.requestAction(host.app, 0);
		connected();
		host.waitFor(() -> false, 1500); // time for anything the broker kept to arrive
		// The token is still the one register stored, so the NAME_RESP sent while blocked never
		// arrived.
		assertEquals("token-" + host.androidId, host.prefs.getString(MyGlobals.TOKEN, null));
	}

	@Test
	public void retryClearsFlagsShowsNameAndStartsService() {
		host.prefs.edit().putBoolean("APP_DEAD", true).putBoolean("REGISTERED", true)
				.putBoolean("START_REG", true).commit();
		activity = host.launch().get();
		// With these flags set, the retry screen shows in place of relativeLayout3.
		assertTrue(view(R.id.relativeLayout2).isShown());
		assertFalse(view(R.id.relativeLayout3).isShown());

		// Starts queued by the launch are dropped, so the next one read is the one Retry makes.
		shadowOf(host.app).clearStartedServices();
		view(R.id.bt_retry).performClick();
		// The three keys are removed, not set to false.
		assertFalse(host.prefs.contains("APP_DEAD") || host.prefs.contains("REGISTERED") || host.prefs.contains("START_REG"));
		assertFalse(view(R.id.relativeLayout2).isShown());
		assertTrue(view(R.id.et_name).isShown());
		Intent start = shadowOf(host.app).getNextStartedService();
		assertEquals(MyService.class.getName(), start.getComponent().getClassName());
		// -1 is the default, so a start without the ACTION extra fails here.
		assertEquals(0, start.getIntExtra("ACTION", -1));
	}
}
