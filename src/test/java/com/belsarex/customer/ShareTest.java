/*
 * Runs MainActivity under Robolectric against a live MQTT broker on localhost, through the Server
 * helper, and against a NannyServer on port 80 whose root is the test's temporary folder. Shared
 * files are written into that same folder, so a successful upload shows up as a copy under
 * uploads/ and as the server's reply in the popup. The share-location test drives the permission
 * request, the GPS warning, the timeout and a simulated fix, and reads the published fix back
 * through the Server helper. Other tests check the update-app fallback and call Locator directly
 * with no screen.
 */
package com.belsarex.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsarex.nanny.NannyServer;
import com.belsarex.service.Locator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
	/**
	 * Content of every shared file; the expected "(4 bytes)" in the upload reply and the byte
	 * comparison of the stored copy both come from this array.
	 */
	private static final byte[] IMAGE = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 };
	/**
	 * A fresh root for each test, used both as the web server's folder and for the shared files,
	 * so an upload lands in root/uploads.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Host host = new Host();
	/**
	 * Shadow of the app's LocationManager; the tests switch providers and feed fixes through it.
	 */
	private final ShadowLocationManager gps = shadowOf(host.app.getSystemService(LocationManager.class));
	private Server server;
	private NannyServer web;
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		// The helper keeps only messages whose androidid is this host's, and it subscribes here,
		// before the host registers.
		server = new Server(host.androidId);
		// Fixed port 80, not 0: the share tests expect the app's upload to end up in this folder.
		web = NannyServer.start(80, folder.getRoot());
		host.register("Nina");
	}

	@After
	public void tearDown() throws Exception {
		host.stop();
		server.close();
		web.stop();
	}

	/**
	 * A null intent launches the activity plainly; the controller is kept so a test can deliver
	 * newIntent calls to the running activity.
	 */
	private MainActivity open(Intent intent) {
		controller = intent == null ? host.launch() : host.launch(intent);
		return controller.get();
	}

	/**
	 * Advances the main looper's clock by this many seconds and runs what falls due; idle(0) runs
	 * only tasks that are already due.
	 */
	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Latest popup shown anywhere in the app, or null when none has been shown yet.
	 */
	private LinearLayout popup() {
		PopupWindow window = shadowOf(host.app).getLatestPopupWindow();
		return window == null ? null : (LinearLayout) window.getContentView();
	}

	/**
	 * Child 0 of the popup layout holds the message text; null when no popup exists.
	 */
	private String popupText() {
		return popup() == null ? null : ((TextView) popup().getChildAt(0)).getText().toString();
	}

	/**
	 * TemporaryFolder.newFile throws if the name already exists, so each name is used once per
	 * test; this name is the one the upload reply reports.
	 */
	private Intent send(String type, String name) throws Exception {
		File image = folder.newFile(name);
		Files.write(image.toPath(), IMAGE);
		return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
	}

	@Test
	public void sharedImageIsUploadedAndTheAnswerShown() throws Exception {
		// The popup with a progress bar appears at once, before the upload finishes.
		open(send("image/jpeg", "a.jpg"));
		assertEquals("Sharing in process", popupText());
		assertTrue(popup().getChildAt(1) instanceof ProgressBar);

		String answer = "Received a.jpg (4 bytes) from dev-" + host.androidId;
		assertTrue(host.waitFor(() -> answer.equals(popupText()), 10000));
		assertArrayEquals(IMAGE, Files.readAllBytes(new File(folder.getRoot(), "uploads/a.jpg").toPath()));
	}

	@Test
	public void onlyAnImageSendReachingTheRunningAppIsShared() throws Exception {
		// A text share and an intent with no action both reach the running app, and neither may
		// start sharing.
		open(null);
		controller.newIntent(send("text/plain", "a.txt"));
		controller.newIntent(new Intent());
		host.runServices();
		assertNull(popup());
		// No ShareService was started for them.
		assertNull(host.service(ShareService.class));

		controller.newIntent(send("image/png", "b.png"));
		assertEquals("Sharing in process", popupText());
		// The earlier assert proves a popup exists, so popupText is not null here.
		assertTrue(host.waitFor(() -> popupText().startsWith("Received b.png"), 10000));
	}

	@Test
	public void shareLocationAsksPermissionWarnsTimesOutAndPublishesTheFirstFix() throws Exception {
		MainActivity activity = open(null);
		// GPS is off so that, once permission is granted, the app shows its warning.
		gps.setProviderEnabled("gps", false);
		shadowOf(activity).clickMenuItem(R.id.action_share_location);
		host.runServices();
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertArrayEquals(new String[] { FINE }, asked);
		shadowOf(host.app).grantPermissions(FINE);
		// Simulates the user's grant: the permission is granted in the shadow first, then the
		// result is fed back with the app's own request code.
		int code = shadowOf(activity).getLastRequestedPermission().requestCode;
		activity.onRequestPermissionsResult(code, asked, new int[] { PackageManager.PERMISSION_GRANTED });
		// Runs the posted work that shows the warning popup.
		idle(0);
		assertEquals("Aktifkan GPS ! (dari menu)", popupText());
		assertEquals(Color.RED, ((TextView) popup().getChildAt(0)).getCurrentTextColor());

		gps.setProviderEnabled("gps", true);
		shadowOf(activity).clickMenuItem(R.id.action_share_location);
		gps.simulateGnssStatusStarted();
		// 125 seconds with GNSS started but no fix lets the GPS wait run out.
		idle(125);
		assertEquals("GPS timed out", popupText());

		shadowOf(activity).clickMenuItem(R.id.action_share_location);
		gps.simulateGnssStatusStarted();
		Location fix = new Location("gps");
		fix.setLatitude(1.25);
		fix.setLongitude(103.75);
		gps.simulateLocation(fix);
		JSONObject message = server.await(host, "LOCATION_RESP", 10000);
		String fields = message.getString("topic");
		// Joins the topic and seven content fields in this fixed order into one string so that a
		// single assert covers them all.
		for (String key : "latitude longitude provider name token package clientid".split(" ")) {
			fields += " " + message.getJSONObject("content").get(key);
		}
		String id = host.androidId;
		// Nina is the name given at registration.
		assertEquals("belsarex_services/netinfo 1.25 103.75 gps Nina token-" + id + " com.belsarex.customer dev-" + id, fields);
		assertEquals("Your location was send", popupText());
		// the fix ended the GPS wait: no timeout follows
		idle(130);
		assertEquals("Your location was send", popupText());
	}

	@Test
	public void updateAppOpensTheStoreElseTheWebPage() {
		MainActivity activity = open(null);
		String page = "details?id=com.belsarex.customer";
		// No app resolves the market intent yet, so the web store page opens.
		shadowOf(activity).clickMenuItem(R.id.action_update_app);
		assertEquals("https://play.google.com/store/apps/" + page, shadowOf(activity).getNextStartedActivity().getDataString());

		// A resolver registered for the market: URI makes the app open the store component
		// instead; it needs activityInfo with an applicationInfo package name.
		ResolveInfo store = new ResolveInfo();
		ActivityInfo info = store.activityInfo = new ActivityInfo();
		info.name = "Store";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = "com.android.vending";
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + page));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
		shadowOf(activity).clickMenuItem(R.id.action_update_app);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.vending", started.getComponent().getPackageName());
		assertEquals(market.getData(), started.getData());
	}

	@Test
	public void locatorCallsNoScreenUses() {
		// Built on the application context, with no activity.
		Locator locator = new Locator(host.app);
		// Two points one degree of latitude apart on the same longitude; the expected distance is
		// allowed a tolerance of 1.
		assertEquals(69090, locator.distance(1, 103, 2, 103), 1);
		assertEquals(0, locator.distance(43.9649, 5, 43.9649, 5), 0); // rounding put the cosine above 1
		gps.setProviderEnabled("gps", true);
		gps.setProviderEnabled("network", true);
		assertTrue(Locator.checkProviders(host.app));
		locator.startNetLocations(); // no permission: no request
		shadowOf(host.app).grantPermissions(FINE);
		// With the network provider off, checkProviders fails, and startNetLocations records the
		// provider states in the prefs.
		gps.setProviderEnabled("network", false);
		assertFalse(Locator.checkProviders(host.app));
		locator.startNetLocations();
		assertTrue(host.prefs.getBoolean(Locator.IS_GPS_ENABLED, false));
		assertFalse(host.prefs.getBoolean(Locator.IS_NET_ENABLED, true));
		gps.setProviderEnabled("network", true);
		locator.startNetLocations();
		// Exactly one network request: neither the call without permission nor the call with the
		// network provider off registered one.
		assertEquals(1, gps.getLocationRequests("network").size());

		assertFalse(locator.isAirplaneMode());
		ShadowSettings.setAirplaneMode(true);
		assertTrue(locator.isAirplaneMode());

		// A connected Wi-Fi network set as the active one.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // Android's name; Robolectric leaves it null
		shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf(info).setBSSID("b1");
		// The locator's wifiManager field is set directly, so the shadowed connection info below
		// is what it reads.
		locator.wifiManager = host.app.getSystemService(WifiManager.class);
		shadowOf(locator.wifiManager).setConnectionInfo(info);
		locator.setValidWifi(true); // the stored SSID is not Home yet: no BSSID kept
		host.prefs.edit().putString(Locator.SSID, "Home").commit();
		assertFalse(locator.isValidWifi());
		// Now that the stored SSID matches the connected one, the call keeps the network and
		// isValidWifi reports true.
		locator.setValidWifi(true);
		assertTrue(locator.isValidWifi());
	}
}
