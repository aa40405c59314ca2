/*
 * Drives the Messages tab with its service: rows are put into the message database before launch,
 * the test's Server stands in for the broker and for other devices, and Host runs the services
 * between steps. Most scenarios first call start, which registers as "Me" and waits for the
 * CONNECTIONS_REQ that connecting sends, so the tab exists and the link is up before anything is
 * sent. Rows are read back by child position: 0 the name, 1 the time, 2 a view shown for delivered
 * messages, 3 reply, 5 the text, 6 the compose area. sound intercepts PlayerService starts so the
 * chosen sound can be checked without playing it.
 */
package com.belsarex.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsarex.service.ClientDatabaseHelper;
import com.belsarex.service.ConnectionDatabaseHelper;
import com.belsarex.service.MessageDatabaseHelper;
import com.belsarex.service.Notifier;
import com.belsarex.service.PlayerService;
import com.belsarex.service.R.raw;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The Messages tab with its service, the broker, and the test as server and other devices. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	private final Host host = new Host();
	/**
	 * Built on the same application as the app, so rows stored here are the ones the tab reads at
	 * launch.
	 */
	private final MessageDatabaseHelper db = new MessageDatabaseHelper(host.app);
	private Server server;
	private ActivityController<MainActivity> activity;
	private LinearLayout list;

	@After
	public void tearDown() throws Exception {
		host.stop();
		if (server != null) server.close();
	}

	/** Registers as "Me", launches, waits for the connect's CONNECTIONS_REQ; the client id. */
	private String start() throws Exception {
		host.register("Me");
		server = new Server(host.androidId);
		activity = host.launch();
		list = activity.get().findViewById(R.id.linearLayout100);
		// await is handed host, so the app's services keep running while the test waits for the
		// request.
		assertNotNull(server.await(host, "CONNECTIONS_REQ", 10000));
		// The same client id that register stored, "dev-" plus the Android id.
		return "dev-" + host.androidId;
	}

	/**
	 * Every row is from Ann at dev-ann1 to Bob, and uses its text as messageid too, so a row can
	 * be picked out by text, as with messageid = 'notice' below.
	 */
	private void store(String status, int urgency, String ts, String text) {
		ContentValues row = new ContentValues();
		row.put("fromname", "Ann");
		row.put("orig", "dev-ann1");
		row.put("name", "Bob");
		row.put("message", text);
		row.put("status", status);
		row.put("urgency", urgency);
		row.put("messageid", text);
		row.put("ts", ts);
		db.insertRow(row);
	}

	/**
	 * A NEW_MESSAGE content from Ann addressed to recip; its text is "Hello " plus the id, so id-1
	 * shows as "Hello id-1".
	 */
	private static JSONObject message(String recip, String id) throws Exception {
		return new JSONObject().put("fromname", "Ann").put("orig", "dev-ann1").put("recip", recip).put("name", "Me")
				.put("message", "Hello " + id).put("status", "MESSAGE_PENDING").put("urgency", 0)
				.put("ts", "2024-03-05 10:00:00").put("messageid", id);
	}

	private ViewGroup shown(int i) {
		return (ViewGroup) list.getChildAt(i);
	}

	private static String text(ViewGroup g, int i) {
		return ((TextView) g.getChildAt(i)).getText().toString();
	}

	/**
	 * The tests read the notification posted under id 0.
	 */
	private Notification notification() {
		return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(0);
	}

	/**
	 * Idles the main thread, running no service, until PlayerService is started; takes that start
	 * out (under Robolectric it would play nothing) and gives the sound it was handed.
	 */
	private int sound() throws Exception {
		int resid = 0;
		// At most 200 rounds of 50 ms, about ten seconds; the loop ends at the first PlayerService
		// start with a nonzero resid, else 0 is returned.
		for (int i = 0; resid == 0 && i < 200; i++, Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			List<Intent> starts = new ArrayList<>();
			// The queue is drained first: calling startService while still reading would put each
			// start straight back into the queue and never end.
			for (Intent s; (s = shadowOf(host.app).getNextStartedService()) != null;) starts.add(s);
			for (Intent s : starts) {
				// Other starts go back into the queue for Host to run later; a PlayerService start
				// without resid yields 0 and the loop goes on.
				if (s.getComponent().getClassName().equals(PlayerService.class.getName())) resid = s.getIntExtra("resid", 0);
				else host.app.startService(s);
			}
		}
		return resid;
	}

	@Test
	public void tabShowsLastFortyByUrgencyThenTime() throws Exception {
		// One urgent row from January, then 41 delivered rows m40 down to m0 at 10:40 down to
		// 10:00.
		store("MESSAGE_RECEIVED", 1, "2024-01-01 00:00:00", "urgent");
		for (int i = 40; i >= 0; i--) store("DELIVERED", 0, String.format("2024-03-05 10:%02d:00", i), "m" + i);
		start();
		// Ordered by urgency then time, only the last 40 are kept: m0 and m1 drop out, m2 comes
		// first and the urgent row, though oldest, comes last.
		assertEquals(40, list.getChildCount());
		assertEquals("Bob", text(shown(0), 0));
		// The stored ts 2024-03-05 10:02:00 shows as "05 Mar 10:02".
		assertEquals("05 Mar 10:02", text(shown(0), 1));
		assertEquals(View.VISIBLE, shown(0).getChildAt(2).getVisibility());
		assertEquals("m2", text(shown(0), 5));
		// A delivered row names its recipient Bob, a received row its sender Ann; the delivered
		// view is gone on the received row.
		assertEquals("Ann", text(shown(39), 0));
		assertEquals(View.GONE, shown(39).getChildAt(2).getVisibility());
		assertEquals("urgent", text(shown(39), 5));
		// BADGE_COUNT counts the single MESSAGE_RECEIVED row.
		assertEquals(1, host.prefs.getInt("BADGE_COUNT", 0));
	}

	@Test
	public void plusButtonListsConnectionsAndSendsNewMessage() throws Exception {
		ConnectionDatabaseHelper connections = new ConnectionDatabaseHelper(host.app);
		// Zed has no second value and Amy has "team"; the popup lists Amy first, blue with tag
		// "team", and Zed black with his client id as tag.
		connections.insertRow("Zed", null, "dev-zed1", "p", 1);
		connections.insertRow("Amy", "team", "dev-amy1", "p", 1);
		start();
		// The plus button is used twice, first with an empty text: one NEW_MESSAGE and one stored
		// row in the end show the empty send produced none.
		for (String text : new String[] { "", "Hi Zed" }) {
			list.getRootView().findViewById(R.id.imageButton100).performClick();
			ViewGroup popup = (ViewGroup) shadowOf(host.app).getLatestPopupWindow().getContentView();
			assertEquals("Send message to:", text(popup, 0));
			ViewGroup entries = (ViewGroup) ((ViewGroup) popup.getChildAt(1)).getChildAt(0);
			TextView amy = (TextView) entries.getChildAt(0), zed = (TextView) entries.getChildAt(1);
			assertEquals("Amy team " + Color.BLUE, amy.getText() + " " + amy.getTag() + " " + amy.getCurrentTextColor());
			assertEquals("Zed dev-zed1 " + Color.BLACK, zed.getText() + " " + zed.getTag() + " " + zed.getCurrentTextColor());
			zed.performClick();
			// The compose area is child 1 of the list's last row, which appears once a recipient
			// is clicked.
			ViewGroup compose = (ViewGroup) shown(list.getChildCount() - 1).getChildAt(1);
			((EditText) compose.getChildAt(0)).setText(text);
			compose.getChildAt(1).performClick();
		}
		JSONObject sent = server.await(host, "NEW_MESSAGE", 10000);
		// A new message goes to the recipient's device topic built from his client id.
		assertEquals("belsarex_services/device/dev-zed1", sent.getString("topic"));
		JSONObject content = sent.getJSONObject("content");
		assertEquals("Hi Zed MESSAGE_PENDING Zed", content.getString("message") + " " + content.getString("status") + " " + content.getString("name"));
		assertEquals(1, db.getRows(null, null).size());
		assertEquals("Hi Zed", text(shown(2), 5));
	}

	@Test
	public void newMessageIsStoredAckedNotifiedAndShownOnceWhenComplete() throws Exception {
		String me = start();
		server.send(me, "dev-ann1", "NEW_MESSAGE", message(me, "id-1"));
		// Urgency 0 picks chickens_sound, the same as Notifier gives for 0 in the last test.
		assertEquals(raw.chickens_sound, sound());
		assertEquals("New Message Alert!", notification().tickerText.toString());
		// The ack goes back on the sender's device topic with the message's id.
		JSONObject ack = server.await(host, "ACK_MESSAGE", 10000);
		assertEquals("belsarex_services/device/dev-ann1", ack.getString("topic"));
		assertEquals("id-1", ack.getJSONObject("content").getString("messageid"));
		// A second CONNECTIONS_REQ follows the new message; start already took the first.
		assertNotNull(server.await(host, "CONNECTIONS_REQ", 10000));
		assertEquals("MESSAGE_RECEIVED", db.getRows(null, null).get(0).getAsString("status"));
		assertEquals(1, host.prefs.getInt("BADGE_COUNT", 0));
		assertEquals("Hello id-1", text(shown(0), 5));
		// a repeat and a message with a field missing are discarded; id-3 comes after them
		server.send(me, "dev-ann1", "NEW_MESSAGE", message(me, "id-1"));
		// The message field is JSON null, so this message counts as incomplete.
		server.send(me, "dev-ann1", "NEW_MESSAGE", message(me, "id-2").put("message", JSONObject.NULL));
		server.send(me, "dev-ann1", "NEW_MESSAGE", message(me, "id-3"));
		// Waits only for id-3's sound start; the value is not checked, only that id-3 got that
		// far.
		sound();
		// Two rows, id-1 and id-3: the repeat and the incomplete message were not stored.
		assertEquals(2, db.getRows(null, null).size());
		assertEquals(2, host.prefs.getInt("BADGE_COUNT", 0));
		// The list can be rebuilt after the database changes, so it is polled.
		assertTrue(host.waitFor(() -> list.getChildCount() == 2, 5000));
	}

	@Test
	public void replySendsNewMessageToSender() throws Exception {
		store("MESSAGE_RECEIVED", 0, "2024-03-05 10:00:00", "question");
		store("MESSAGE_RECEIVED", 0, "2024-03-05 11:00:00", "notice");
		ContentValues noSender = new ContentValues();
		noSender.putNull("orig");
		// The notice row loses its sender: orig becomes null.
		db.updateRow(noSender, "messageid = 'notice'");
		start();
		assertEquals(View.GONE, shown(1).getChildAt(3).getVisibility()); // no sender: no reply
		shown(0).getChildAt(3).performClick();
		// Clicking reply on the first row opens its compose area as child 6 of that row.
		ViewGroup compose = (ViewGroup) shown(0).getChildAt(6);
		((EditText) compose.getChildAt(0)).setText("answer");
		compose.getChildAt(1).performClick();
		JSONObject sent = server.await(host, "NEW_MESSAGE", 10000);
		// The reply goes to the sender's orig topic and is addressed to the sender's name.
		assertEquals("belsarex_services/device/dev-ann1", sent.getString("topic"));
		assertEquals("answer Ann", sent.getJSONObject("content").getString("message") + " " + sent.getJSONObject("content").getString("name"));
	}

	@Test
	public void ackAndUpdatesChangeShownMessageAndCustomersAreStored() throws Exception {
		store("MESSAGE_PENDING", 0, "2024-03-05 10:00:00", "p1");
		store("MESSAGE_PENDING", 0, "2024-03-05 10:01:00", "p2");
		// the test's ClientDB is made before the app's thread opens it: two first opens at once
		// both create the table, and one fails
		ClientDatabaseHelper clients = new ClientDatabaseHelper(host.app);
		// An unknown number gives the number itself as name; this first call also opens the
		// database on the test thread before the app's thread.
		assertEquals("+6512345", clients.getName("+6512345"));
		String me = start();
		// Both an ack and an update with status DELIVERED make child 2 of the row visible.
		server.send(me, "ACK_MESSAGE", new JSONObject().put("messageid", "p1").put("status", "DELIVERED"));
		server.send(me, "UPDATE_MESSAGE", new JSONObject().put("messageid", "p2").put("status", "DELIVERED"));
		assertTrue(host.waitFor(() -> shown(0).getChildAt(2).isShown() && shown(1).getChildAt(2).isShown(), 10000));
		assertEquals("DELIVERED", db.getRows("messageid = 'p1'", null).get(0).getAsString("status"));
		// Raising urgency to 2 plays rooster_crow and turns the text #FF2B00.
		server.send(me, "UPDATE_MESSAGE", new JSONObject().put("messageid", "p1").put("urgency", 2));
		assertEquals(raw.rooster_crow, sound());
		assertEquals(Color.parseColor("#FF2B00"), ((TextView) shown(0).getChildAt(5)).getCurrentTextColor());
		server.send(me, "UPDATE_MESSAGE", new JSONObject().put("messageid", "p1").put("name", "Carol").put("orig", "+6599999"));
		server.send(me, "NEW_CUSTOMER", new JSONObject().put("name", "Dave").put("hp", "+6512345"));
		// NEW_CUSTOMER names +6512345 Dave; the update's name and orig both rename the row and
		// store Carol as customer for +6599999.
		assertTrue(host.waitFor(() -> "Dave".equals(clients.getName("+6512345")) && text(shown(0), 0).equals("Carol"), 10000));
		assertEquals("Carol", clients.getName("+6599999"));
	}

	@Test
	public void notifierPicksTickerAndSoundByUrgency() {
		// Sound by urgency 0 to 4; the ticker reads URGENT only where u % 4 > 0, that is for 1, 2
		// and 3.
		int[] sounds = { raw.chickens_sound, raw.rooster_crow, raw.rooster_crow, raw.dead_rooster, raw.chickens_sound };
		for (int u = 0; u < 5; u++) {
			// LAST_ALARM is removed each round so no earlier alarm carries over; it is then
			// expected only for urgency above 0.
			host.prefs.edit().remove("LAST_ALARM").commit();
			new Notifier(host.app).startNotification(u);
			// Notifier only queues the PlayerService start; the test reads its resid without
			// running it.
			assertEquals(sounds[u], shadowOf(host.app).getNextStartedService().getIntExtra("resid", 0));
			assertEquals(u % 4 > 0 ? "URGENT !!!!" : "New Message Alert!", notification().tickerText.toString());
			assertEquals(u > 0, host.prefs.contains("LAST_ALARM"));
		}
		host.register("Belsarex 7");
		new Notifier(host.app).startNotification(3);
		// Once the device name is "Belsarex 7", urgency 3 gives roostercrow_repeat instead of
		// dead_rooster.
		assertEquals(raw.roostercrow_repeat, shadowOf(host.app).getNextStartedService().getIntExtra("resid", 0));
	}
}
