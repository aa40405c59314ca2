/*
 * Tests the Nanny tab against the test's Server and a NannyServer on port 80 that serves files
 * from a temporary folder. open registers as "Nina", launches, and hands back the NANNY_REQ
 * content once the CONNECTIONS_REQ has come too. NANNY_RESP arrays sent from the test then replace
 * rows in the nanny database, are acked one by one, and images are fetched from the web server
 * into the rows with the same id. shown turns the list into lines of "img " for a photo, then name
 * and date.
 */
package com.belsarex.customer;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsarex.nanny.NannyServer;
import com.belsarex.service.NannyDatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class NannyTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Host host = new Host();
	private final NannyDatabaseHelper db = new NannyDatabaseHelper(host.app);
	private Server server;
	private NannyServer web;
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		server = new Server(host.androidId);
		// The TemporaryFolder rule has made the root before this runs; files written under it
		// become downloadable from this server.
		web = NannyServer.start(80, folder.getRoot());
	}

	@After
	public void tearDown() throws Exception {
		host.stop();
		server.close();
		web.stop();
	}

	private void store(String name, String token, String date, byte[] image) {
		ContentValues row = new ContentValues();
		row.put("name", name);
		row.put("token", token);
		row.put("date", date);
		row.put("image", image);
		db.insertRow(row);
	}

	/** The NANNY_REQ content, once the connect's CONNECTIONS_REQ is in too. */
	private JSONObject open() throws Exception {
		host.register("Nina");
		controller = host.launch();
		// NANNY_REQ is taken first, then the connect's CONNECTIONS_REQ, each with its own ten
		// seconds.
		JSONObject request = server.await(host, "NANNY_REQ", 10000);
		assertNotNull(server.await(host, "CONNECTIONS_REQ", 10000));
		return request.getJSONObject("content");
	}

	/** The Nanny tab's list. */
	private LinearLayout list() {
		for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
			// The tab is found among the activity's fragments by type; a missing tab fails the
			// test at once.
			if (f instanceof NannyFragment) return f.getView().findViewById(R.id.linearLayout1);
		}
		throw new AssertionError("no Nanny tab");
	}

	private String shown() {
		StringBuilder shown = new StringBuilder();
		LinearLayout list = list();
		for (int i = 0; i < list.getChildCount(); i++) {
			LinearLayout item = (LinearLayout) list.getChildAt(i);
			// An item begins with an ImageView only when its row has a photo.
			if (item.getChildAt(0) instanceof ImageView) shown.append("img ");
			// The texts sit in the item's last child: name first, date second.
			LinearLayout texts = (LinearLayout) item.getChildAt(item.getChildCount() - 1);
			shown.append(((TextView) texts.getChildAt(0)).getText()).append(' ')
					.append(((TextView) texts.getChildAt(1)).getText()).append('\n');
		}
		return shown.toString();
	}

	@Test
	public void tabRequestsAndListsStoredNannies() throws Exception {
		store("Ann", "tA", "2020-02-01", new byte[] { 1, 2, 3 });
		store("Bea", "tB", "2020-01-01", null);
		JSONObject request = open();
		assertEquals("dev-" + host.androidId, request.getString("clientid"));
		assertEquals("token-" + host.androidId, request.getString("token"));
		// Ann, stored with bytes, gets "img"; Bea, with null, does not; the later date comes
		// first.
		assertEquals("img Ann 2020-02-01\nBea 2020-01-01\n", shown());
	}

	@Test
	public void nannyRespReplacesTokensAcksAndSetsActiveToken() throws Exception {
		store("Old", "tA", "2018-01-01", null);
		store("Cid", "tC", "2019-01-01", null);
		open();
		String clientid = "dev-" + host.androidId;
		// [] first: had it set TOKEN (to tC) or asked for connections, the check below fails
		server.send(clientid, "NANNY_RESP", new JSONArray());
		// Ann and Cat share token tA, Bea has tB.
		server.send(clientid, "NANNY_RESP", new JSONArray("[{id:11,name:Ann,token:tA,date:'2021-01-01',hasimage:0},"
				+ "{id:12,name:Bea,token:tB,date:'2099-01-01',hasimage:0},{id:13,name:Cat,token:tA,date:'2020-06-01',hasimage:0}]"));

		JSONObject connections = server.await(host, "CONNECTIONS_REQ", 10000);
		// The token made active by this response is tA, which the next CONNECTIONS_REQ carries.
		assertEquals("tA", connections.getJSONObject("content").getString("token"));
		// One ACK per entry, in the array's order, each with ack 202, the device name and the
		// entry's token.
		for (String token : new String[] { "tA", "tB", "tA" }) {
			JSONObject ack = server.await(host, "ACK", 10000).getJSONObject("content");
			assertEquals(202, ack.getInt("ack"));
			assertEquals("Nina", ack.getString("nanny"));
			assertEquals(token, ack.getString("token"));
		}
		// No fourth ACK: the empty array sent first was not acked.
		assertNull(server.take("ACK"));
		// Old, with token tA, is replaced by Ann and Cat; Cid keeps its tC row; the list goes from
		// newest date down.
		assertEquals("Bea 2099-01-01\nAnn 2021-01-01\nCat 2020-06-01\nCid 2019-01-01\n", shown());
	}

	@Test
	public void imagesAreDownloadedIntoTheRowsWithTheirId() throws Exception {
		File images = new File(folder.getRoot(), "images/nannies");
		images.mkdirs();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 30 by 20 JPEG, served as images/nannies/21.jpg; id 22 has no file.
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "jpg", out);
		byte[] jpeg = out.toByteArray();
		Files.write(new File(images, "21.jpg").toPath(), jpeg);
		open();
		// 22 (no image on the server) first: ShareService takes them in turn
		server.send("dev-" + host.androidId, "NANNY_RESP", new JSONArray("[{id:22,name:Bea,token:tB,hasimage:1},"
				+ "{id:21,name:Ann,token:tA,hasimage:1},{id:21,name:Ann,token:tC,hasimage:1}]"));

		// Both rows with id 21 (tokens tA and tC) must receive the image, so the test polls until
		// two have one.
		assertTrue(host.waitFor(() -> db.getRows("id = 21 AND image IS NOT NULL", null).size() == 2, 10000));
		for (ContentValues row : db.getRows("id = 21", null)) assertArrayEquals(jpeg, row.getAsByteArray("image"));
		// A missing file on the server leaves the image null.
		assertNull(db.getRows("id = 22", null).get(0).get("image"));
		// the open tab shows the photos without a pause or resume
		assertTrue(host.waitFor(() -> shown().equals("Bea \nimg Ann \nimg Ann \n"), 10000));
		Bitmap photo = ((BitmapDrawable) ((ImageView) ((LinearLayout) list().getChildAt(1)).getChildAt(0)).getDrawable()).getBitmap();
		// The shown bitmap is decoded from the downloaded JPEG, so it keeps its 30 by 20 size.
		assertEquals(30, photo.getWidth());
		assertEquals(20, photo.getHeight());
	}
}
