/*
 * Hosts the main screen: a ViewPager whose pages are chosen from stored registration state, a
 * custom action bar with connection icons, and popups that report location and image-sharing
 * progress. onCreate builds the adapter and receivers, and handleIntent forwards shared images to
 * ShareService. onResume and onPause bracket receiver registration and write ACTIVITY_RUNNING and
 * LAST_ACTION to the "MyPrefs" preferences. Background code reports back through local broadcasts
 * whose filter action is this class's simple name, and UIReceiver maps each integer ACTION extra
 * to a popup, a network icon refresh, a permission request or a page rebuild.
 */
package com.belsarex.customer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.belsarex.service.AndroidListener;
import com.belsarex.service.BadgeManager;
import com.belsarex.service.EditPopup;
import com.belsarex.service.Locator;
import com.belsarex.service.MessagesFragment;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class MainActivity extends FragmentActivity {

	/**
	 * View ids compared in myOnClickListener; only ACTION triggers anything there.
	 */
	public static final int ACTION = 11;
	public static final int CANCEL = 10;
	private BadgeManager bManager;

	private MyFragmentPagerAdapter fragmentPagerAdapter;
	private BroadcastReceiver messageReceiver;
	private BroadcastReceiver androidListener;
	private SharedPreferences sharedPreferences;
	private ViewPager viewPager;
	private MyLocation myLocation;
	private EditPopup editPopup;

	/**
	 * Shared click handler keyed by view id: a view whose id equals ACTION opens the location
	 * settings screen, and any other id is ignored.
	 */
	final View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case ACTION:
				// open the system location settings
				Intent callGPSSettingIntent = new Intent(
						"android.settings.LOCATION_SOURCE_SETTINGS");
				startActivity(callGPSSettingIntent);
				break;
			default:
				break;
			}
		}
	};

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Permits every operation on the main thread, so network or disk work called from UI
		// callbacks is not flagged by StrictMode.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		setContentView(R.layout.pager_fragment);

		// The home icon and title are hidden so that the custom view from action_bar, laid out
		// MATCH_PARENT with no margins, takes the whole bar.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		LayoutInflater mInflater = LayoutInflater.from(this);

		View customNav = mInflater.inflate(R.layout.action_bar, null);

		ActionBar.LayoutParams lp1 = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		lp1.setMargins(0, 0, 0, 0);
		actionBar.setCustomView(customNav, lp1);
		actionBar.setDisplayShowCustomEnabled(true);

		sharedPreferences = getSharedPreferences("MyPrefs",
				Context.MODE_PRIVATE);

		// The adapter picks its pages once, from preferences, when it is constructed (see
		// getFragments); afterwards they are rebuilt only through setRegistered.
		fragmentPagerAdapter = new MyFragmentPagerAdapter(
				getSupportFragmentManager());

		viewPager = findViewById(R.id.pager);
		viewPager.setAdapter(fragmentPagerAdapter);

		bManager = new BadgeManager(this);

		// Receivers are created here but registered only in onResume and unregistered in onPause.
		messageReceiver = new UIReceiver();
		androidListener = new AndroidListener();

		myLocation = new MyLocation(this);
		// Also handles the launch intent, so an image shared while the activity did not exist is
		// processed at creation as well as via onNewIntent.
		handleIntent();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		boolean handled = true;

		int id = item.getItemId();

		switch (id) {
		case R.id.action_update_app:
			openAppRating();
			break;
		case R.id.action_share_location:
			sendLocation();
			break;
		default:
			// If we got here, the user's action was not recognized.
			// Invoke the superclass to handle it.
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i("BelsarexServices", "onNewIntent");
		// setIntent is needed because handleIntent reads getIntent(); without it the old launch
		// intent would be processed again.
		setIntent(intent);
		handleIntent();
	}

	private void handleIntent() {
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		if (action != null) {
			Log.d("BelsarexServices", "action = " + action);

			if (Intent.ACTION_SEND.equals(action) && type != null) {
				if (type.startsWith("image/")) {
					if (editPopup != null) {
						editPopup.dismiss();
					}
					editPopup = new EditPopup(this);

					editPopup.addText("Sharing in process", Color.BLUE);
					editPopup.addProgress();
					editPopup.show(viewPager);

					intent.setClassName(this, ShareService.class.getName());
					this.startService(intent);
				}
			}
		}
	}

	/**
	 * Clears any popup and starts location acquisition; MyLocation reports the outcome (fix sent,
	 * GPS disabled, timeout, no permission) back as broadcasts handled by UIReceiver.
	 */
	private void sendLocation() {
		if (editPopup != null) {
			editPopup.dismiss();
		}
		myLocation.startLocations();
	}

	@Override
	public void onResume() {
		super.onResume();
		setCurrentItem();
		bManager.setBadgeCount();
		// ACTIVITY_RUNNING true and a LAST_ACTION timestamp in milliseconds are written
		// synchronously with commit(); onPause writes the false flag and a new timestamp.
		sharedPreferences.edit()
				.putBoolean("ACTIVITY_RUNNING", true)
				.commit();
		sharedPreferences.edit()
				.putLong("LAST_ACTION", System.currentTimeMillis()).commit();
		// The filter action is the simple class name "MainActivity", the same string MyLocation
		// passes as the first argument to updateUI.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				messageReceiver,
				new IntentFilter(this.getClass().getSimpleName()));
		// Connectivity changes go to AndroidListener through a system-wide registration, which
		// onPause must undo since each onResume registers again.
		registerReceiver(androidListener, new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE"));
		showNetworkStatus();
		MyService.requestAction(this, MyService.NONE);
	}

	@Override
	public void onPause() {
		super.onPause();
		sharedPreferences.edit()
				.putBoolean("ACTIVITY_RUNNING", false).commit();
		sharedPreferences.edit()
				.putLong("LAST_ACTION", System.currentTimeMillis()).commit();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				messageReceiver);
		unregisterReceiver(androidListener);
		if (editPopup != null) {
			editPopup.dismiss();
		}
	}

	/**
	 * Jumps to the second page only when it exists (the registered layout has two pages) and the
	 * badge count is positive; e.g. 2 pages and 3 badges selects page 1, 1 page selects nothing.
	 */
	private void setCurrentItem() {

		if ((fragmentPagerAdapter.getCount() > 1) && (bManager.getCount() > 0))
			viewPager.setCurrentItem(1);
	}

	/**
	 * Asks for fine location under request code 200, which onRequestPermissionsResult matches.
	 */
	@SuppressLint("NewApi")
	public void requestPermissions() {
		String[] perms = { "android.permission.ACCESS_FINE_LOCATION" };
		int permsRequestCode = 200;
		requestPermissions(perms, permsRequestCode);
	}

	/**
	 * Walks the permission and result arrays in parallel; only the fine-location entry decides. An
	 * empty result leaves it false, so nothing happens; a grant restarts sendLocation.
	 */
	@Override
	public void onRequestPermissionsResult(int permsRequestCode,
			String[] permissions, int[] grantResults) {
		boolean locationsAccepted = false;
		switch (permsRequestCode) {

		case 200:
			for (int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];
				boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
				if (permission.equals("android.permission.ACCESS_FINE_LOCATION")) {
					locationsAccepted = granted;
				}
			}
			if (locationsAccepted) {
				sendLocation();
			}
			break;

		}
	}

	/**
	 * Shows exactly one of the two icons based on MQTT_CONNECTED; a missing key counts as
	 * disconnected. Exceptions, such as a missing view, are printed and swallowed.
	 */
	private void showNetworkStatus() {
		try {
			ImageView iv_nowifi = findViewById(R.id.imageView02);
			ImageView iv_wifi = findViewById(R.id.imageView03);

			boolean active = sharedPreferences.getBoolean(
					"MQTT_CONNECTED", false);
			if (active) {
				iv_nowifi.setVisibility(View.GONE);
				iv_wifi.setVisibility(View.VISIBLE);
			} else {
				iv_wifi.setVisibility(View.GONE);
				iv_nowifi.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unregistered or APP_DEAD state yields a single registration page; otherwise two pages,
	 * messages at index 0 and nanny at index 1, which setCurrentItem relies on.
	 */
	private List<Fragment> getFragments() {
		boolean isRegistered = sharedPreferences.getBoolean(
				"REGISTERED", false);
		boolean isDead = sharedPreferences.getBoolean(
				MyGlobals.APP_DEAD, false);
		List<Fragment> fList = new ArrayList<Fragment>();

		if (isDead || !isRegistered) {
			fList.add(RegisterFragment.newInstance(0));
		} else {
			fList.add(MessagesFragment.newInstance(0));
			fList.add(NannyFragment.newInstance(1));
		}
		return fList;
	}

	/**
	 * Pager adapter over a replaceable fragment list. Because getItemPosition always returns
	 * POSITION_NONE, each notifyDataSetChanged drops every page, and getItemId offsets positions
	 * by baseId so the FragmentManager looks for new fragment tags instead of reusing old
	 * fragments.
	 */
	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragments;
		private FragmentManager fm;
		private int baseId = 0;

		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
			this.fragments = getFragments();
			this.fm = fm;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public long getItemId(int position) {
			// give an ID different from position when position has been changed
			return baseId + position;
		}

		/**
		 * Notify that the position of a fragment has been changed. Create a new
		 * ID for each position to force recreation of the fragment
		 * 
		 * @param n
		 *            number of items which have been changed
		 */
		public void notifyChangeInPosition(int n) {
			// shift the ID returned by getItemId outside the range of all
			// previous fragments
			baseId += getCount() + n;
		}

		/**
		 * Runs when registration succeeds: removes the old page 0 fragment and rebuilds the list
		 * from preferences. It then raises baseId by the new count plus 1, e.g. 0 to 3 with two
		 * pages, so ids 0 and 1 are never reused, then refreshes and may jump to page 1.
		 */
		public void setRegistered() {
			FragmentTransaction ft = fm.beginTransaction();
			Fragment fragment = getItem(0);
			ft.remove(fragment);
			ft.commit();
			fragments = getFragments();
			notifyChangeInPosition(1);
			notifyDataSetChanged();
			setCurrentItem();
			Log.i("BelsarexServices","setRegistered");
		}

	}

	/**
	 * Pattern shared by popUp, showShareResult and showResult: dismiss the current popup first so
	 * at most one is shown, then build a new one anchored to the pager.
	 */
	private void popUp(String message, int color, boolean progress) {
		if (editPopup != null) {
			editPopup.dismiss();
		}
		editPopup = new EditPopup(this);
		editPopup.addText(message, color);
		if (progress) {
			editPopup.addProgress();
		}
		editPopup.show(viewPager);
	}

	private void showShareResult(String response) {
		if (editPopup != null) {
			editPopup.dismiss();
		}
		editPopup = new EditPopup(this);
		editPopup.addText(response, Color.BLUE);
		editPopup.show(viewPager);
	}

	private void showResult() {
		if (editPopup != null) {
			editPopup.dismiss();
		}
		editPopup = new EditPopup(this);
		editPopup.addText("Your location was send", Color.BLUE);
		editPopup.show(viewPager);
	}

	/**
	 * Dispatches on the integer ACTION extra, which defaults to 0 when absent and then matches no
	 * case. Code 800 carries the share response text in the "var" extra.
	 */
	public class UIReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("BelsarexServices", "MainActivity broadcast received");
			if (intent != null) {
				Log.d("BelsarexServices",
						"ACTION = " + intent.getIntExtra("ACTION", 0));
				int ACTION = intent.getIntExtra("ACTION", 0);

				switch (ACTION) {
				case MyService.UPDATE_CONNECTIONS:
					showNetworkStatus();
					break;
				case MyMessageHandler.LOCATION_RESP:
					showResult();
					break;
				case 800:
					String response = intent.getStringExtra("var");
					showShareResult(response);
					break;
				case Locator.NO_PERMISSION:
					requestPermissions();
					break;
				case Locator.GPS_DISABLED:
					popUp("Aktifkan GPS ! (dari menu)", Color.RED, false);
					break;
				case Locator.GPS_TIMEOUT:
					popUp("GPS timed out", Color.RED, false);
					break;
				case MyService.REGISTER_RESP:
					fragmentPagerAdapter.setRegistered();
					break;
				}
			}
		}

	}

	/**
	 * Looks for the Play Store app among handlers of the market: URI and pins the intent to that
	 * activity in a new task; if no such handler exists, opens the store's web page in a browser
	 * instead.
	 */
	public void openAppRating() {
		Intent rateIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + getPackageName()));
		boolean marketFound = false;

		// find all applications able to handle our rateIntent
		final List<ResolveInfo> otherApps = getPackageManager()
				.queryIntentActivities(rateIntent, 0);
		for (ResolveInfo otherApp: otherApps) {
			// look for Google Play application
			if (otherApp.activityInfo.applicationInfo.packageName
					.equals("com.android.vending")) {

				ActivityInfo otherAppActivity = otherApp.activityInfo;
				ComponentName componentName = new ComponentName(
						otherAppActivity.applicationInfo.packageName,
						otherAppActivity.name
						);
				// make sure it does NOT open in the stack of your activity,
				// with task reparenting if needed
				rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				// this make sure only the Google Play app is allowed to
				// intercept the intent
				rateIntent.setComponent(componentName);
				startActivity(rateIntent);
				marketFound = true;
				break;

			}
		}

		// if GP not present on device, open web browser
		if (!marketFound) {
			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
					"https://play.google.com/store/apps/details?id="+getPackageName()));
			startActivity(webIntent);
		}
	}

}
