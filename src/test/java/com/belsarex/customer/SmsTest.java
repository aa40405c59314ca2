/*
 * Runs the app under Robolectric with a live MQTT broker. The Server helper hands the app pending
 * SMS as NEW_MESSAGE and collects the UPDATE_MESSAGE and NEW_MESSAGE messages the app publishes.
 * Outgoing texts are read back from the shadow SmsManager, and their sent and delivery
 * PendingIntents are fired by hand to act as reports. Incoming SMS arrive as a broadcast of
 * hand-built PDUs. Every test must call open() first, since it installs the SMS binder, starts the
 * helper, registers the device and waits for the app's MQTT connection.
 */
package com.belsarex.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.android.internal.telephony.ISms;
import com.belsarex.service.ClientDatabaseHelper;
import com.belsarex.service.DatabaseHelper;
import com.belsarex.service.MessageDatabaseHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/** Pending SMS sent with status reports; incoming SMS stored. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
	/**
	 * TEXT is 28 characters repeated 8 times, 224 in all, long enough that the app splits it into
	 * several parts.
	 */
	private static final String NR = "0612345678", TEXT = "Your nanny arrives at nine. ".repeat(8);
	private final Host host = new Host();
	private Server server;
	private ActivityController<MainActivity> screen;

	/**
	 * The server is still null when a test fails before open() runs.
	 */
	@After
	public void tearDown() throws Exception {
		host.stop();
		if (server != null) server.close();
	}

	/**
	 * Binder stub for "isms": asBinder gives a new Binder and every other method returns its
	 * return type's default value (null, 0 or false).
	 */
	private void open() throws Exception {
		// the phone's SMS service (asked for the subscription) and sound decoder
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
				new Class<?>[] { ISms.class }, (p, m, a) -> m.getName().equals("asBinder") ? new Binder()
						: ReflectionHelpers.defaultValueForType(m.getReturnType().getName())));
		host.sounds(0);
		server = new Server(host.androidId);
		host.register("Ann");
		screen = host.launch();
		// The NEW_MESSAGE publish below is not retained, so it is only sent once the app reports
		// MQTT_CONNECTED; otherwise it could be missed.
		assertTrue(host.waitFor(() -> host.prefs.getBoolean("MQTT_CONNECTED", false), 10000));
	}

	private TextMultipartParams sendPending() throws Exception {
		open();
		return send("sms-" + host.androidId);
	}

	/** The server hands over a pending SMS with this id; the parts that the app sends. */
	private TextMultipartParams send(String messageid) throws Exception {
		var sms = shadowOf(SmsManager.getDefault());
		sms.clearLastSentMultipartTextMessageParams(); // one SmsManager for all tests
		// Published to the device topic dev-<androidId>, with SMS_PENDING status, the current
		// timestamp and the given message id.
		server.send("dev-" + host.androidId, "NEW_MESSAGE", new JSONObject().put("fromname", "Office").put("orig", "office")
				.put("recip", NR).put("name", "Bob").put("message", TEXT).put("status", "SMS_PENDING").put("urgency", 0)
				.put("ts", DatabaseHelper.getTimeStamp()).put("messageid", messageid));
		// Waits until the app has sent the multipart text, then returns what it sent.
		assertTrue(host.waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null, 10000));
		return sms.getLastSentMultipartTextMessageParams();
	}

	@Test
	public void pendingSmsIsStoredAndSentInParts() throws Exception {
		TextMultipartParams sms = sendPending();
		assertTrue(sms.getParts().size() > 1);
		assertEquals(NR + TEXT, sms.getDestinationAddress() + String.join("", sms.getParts()));
		assertEquals("Bob", new ClientDatabaseHelper(host.app).getName(NR));
		assertTrue(new MessageDatabaseHelper(host.app).rowExists("sms-" + host.androidId));

		// a second message pending at once: a report on its part is about that message
		send("sms2-" + host.androidId).getSentIntents().get(0).send(host.app, Activity.RESULT_OK, null);
		assertEquals("sms2-" + host.androidId, server.await(host, "UPDATE_MESSAGE", 10000).getJSONObject("content").getString("messageid"));
	}

	/** Each part's report sets the status (the last wins), is published and moves the blue tick. */
	@Test
	public void sentAndDeliveredReportsSetStatus() throws Exception {
		TextMultipartParams sms = sendPending();
		// Reports go sent OK, radio off, delivered OK, then canceled; each is published, and the
		// returned status is the last one reported.
		assertEquals("SMS_SENT", report(sms.getSentIntents().get(0), Activity.RESULT_OK));
		assertEquals("RADIO_OFF", report(sms.getSentIntents().get(1), SmsManager.RESULT_ERROR_RADIO_OFF));
		assertEquals("SMS_DELIVERED", report(sms.getDeliveryIntents().get(0), Activity.RESULT_OK));
		// Child 2 of the first row is the tick, shown after delivery and hidden again after the
		// canceled report.
		assertEquals(View.VISIBLE, row(0).getChildAt(2).getVisibility());
		assertEquals("SMS_CANCELED", report(sms.getDeliveryIntents().get(1), Activity.RESULT_CANCELED));
		assertEquals(View.GONE, row(0).getChildAt(2).getVisibility());
	}

	/** The status published after this result for a part. */
	private String report(PendingIntent part, int code) throws Exception {
		// Firing the part's PendingIntent with a result code stands in for the radio's report.
		part.send(host.app, code, null);
		JSONObject c = server.await(host, "UPDATE_MESSAGE", 10000).getJSONObject("content");
		// All of these reports are about the single pending message from sendPending.
		assertEquals("sms-" + host.androidId, c.getString("messageid"));
		return c.getString("status");
	}

	private ViewGroup row(int i) {
		// Row i of the message list in linearLayout100.
		return (ViewGroup) ((ViewGroup) screen.get().findViewById(R.id.linearLayout100)).getChildAt(i);
	}

	/** One sender's parts are joined, named when known (urgency high); letters or short senders are dropped. */
	@Test
	public void incomingSmsIsStoredNotifiedPublishedAndShown() throws Exception {
		// Saved before open(), so NR is a known sender named Carol.
		new ClientDatabaseHelper(host.app).saveCustomer("Carol", NR);
		open();
		host.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp").putExtra("pdus",
				new Object[] { pdu(NR, "Hello "), pdu("BANK01", "a"), pdu("12345", "b"), pdu("0698765432", "Hi"), pdu(NR, "there") }));
		// Compared as sets because the order of the two publications is not asserted; a known
		// sender has urgency 1, and an unknown one has its number as name and urgency 0.
		assertEquals(Set.of(NR + " Carol Hello there SMS_RECEIVED 1", "0698765432 0698765432 Hi SMS_RECEIVED 0"), Set.of(sms(), sms()));
		assertEquals(2, new MessageDatabaseHelper(host.app).getRows(null, null).size());
		// One badge count for each of the two stored messages.
		assertEquals(2, host.prefs.getInt("BADGE_COUNT", 0));
		assertNotNull(shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(0));
		assertTrue(Set.of(text(0), text(1)).contains("Hello there"));
	}

	/** The next published SMS: orig name message status urgency. */
	private String sms() throws Exception {
		JSONObject c = server.await(host, "NEW_MESSAGE", 10000).getJSONObject("content");
		return c.get("orig") + " " + c.get("name") + " " + c.get("message") + " " + c.get("status") + " " + c.get("urgency");
	}

	private String text(int row) {
		// The row's text view has id 4.
		return ((TextView) row(row).findViewById(4)).getText().toString();
	}

	/** An SMS-DELIVER PDU (no SMSC) from a number or alphanumeric sender, UCS-2 text. */
	private static byte[] pdu(String from, String text) throws Exception {
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.write(new byte[] { 0, 4 });
		// Numeric sender: the digit count, then two digits per byte with the second digit in the
		// high nibble; an odd count pads the high nibble with 15, so "12345" ends with 0xF5.
		if (from.matches("\\d+")) {
			p.write(new byte[] { (byte) from.length(), (byte) 0x81 });
			for (int i = 0; i < from.length(); i += 2)
				p.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 15) << 4 | from.charAt(i) - '0');
		} else {
			// Alphanumeric sender: the packed array's first byte is skipped in the output, and the
			// length written is that value times 7 over 4, rounded up; for "BANK01" that is
			// (6*7+3)/4 = 11.
			byte[] a = GsmAlphabet.stringToGsm7BitPacked(from);
			p.write(new byte[] { (byte) ((a[0] * 7 + 3) / 4), (byte) 0xD0 });
			p.write(a, 1, a.length - 1);
		}
		// UTF-16BE bytes; "Hello " gives 12, written as the single length byte after the fixed
		// header.
		byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
		p.write(new byte[] { 0, 8, 0x42, 0x10, 0x21, 0x21, 0x43, 0x65, 0, (byte) ud.length });
		p.write(ud);
		return p.toByteArray();
	}
}
