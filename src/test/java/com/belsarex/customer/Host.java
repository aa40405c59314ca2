package com.belsarex.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: gives the device an Android id and runs the services that
 * the app starts, one instance per service class, as the system would.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	public final SharedPreferences prefs = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
	public final String androidId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId = 1;
	private ActivityController<MainActivity> activity;

	public Host() {
		// a fresh id each test, so that the broker keeps no session between tests
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
	}

	/** The device as registered under this name: its client id is then "dev-" + androidId. */
	public void register(String name) {
		prefs.edit().putBoolean("REGISTERED", true).putString("DEVICE_NAME", name)
				.putString("MQTT_CLIENTID", "dev-" + androidId).putString(MyGlobals.TOKEN, "token-" + androidId).commit();
	}

	/** Opens the app as the launcher does. */
	public ActivityController<MainActivity> launch() {
		return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Opens the app with this intent. */
	public ActivityController<MainActivity> launch(Intent intent) {
		return activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** Runs every service start that waits, and what the main thread has to do. */
	public void runServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			start(intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
			controller.destroy();
			controller = null;
		}
		if (controller == null) {
			try {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, controller);
		}
		controller.withIntent(intent).startCommand(0, startId++);
	}

	public Service service(Class<? extends Service> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		return controller == null ? null : controller.get();
	}

	/** Runs the services until the condition holds; false when it still fails after ms. */
	public boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			runServices();
			if (condition.getAsBoolean()) return true;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		runServices();
		return condition.getAsBoolean();
	}

	/**
	 * Closes the launched screen and stops every running service, as the system does when the app
	 * ends. The screen's receivers must go: LocalBroadcastManager outlives the test.
	 */
	public void stop() {
		if (activity != null) activity.pause().stop().destroy();
		activity = null;
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		services.clear();
	}

	/**
	 * Plays the device's decoder: every sound decodes and lasts ms, and the player reports its end
	 * on the main looper, apart from the app's thread as a device does. Returns the players made.
	 */
	public List<ShadowMediaPlayer> sounds(int ms) {
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(ms, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			ReflectionHelpers.setField(shadow, "handler", ReflectionHelpers.callInstanceMethod(shadow, "getHandler",
					ReflectionHelpers.ClassParameter.from(Looper.class, Looper.getMainLooper())));
			players.add(shadow);
		});
		return players;
	}
}
