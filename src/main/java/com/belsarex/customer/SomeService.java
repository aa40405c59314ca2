/*
 * Keeps the app process in the foreground with an ongoing notification posted as soon as the
 * service is created. Tapping it opens the app's launch activity. The service cannot be bound, and
 * it stops itself when a start command brings a non-null intent.
 */
package com.belsarex.customer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class SomeService extends Service {
   @Override
	public void onCreate() {
		super.onCreate();
		startForeground();
	}

	public void startForeground() {
		// use this code to start this service foreground
		String packagename = getPackageName();

		// Builds the launch intent for this app's own package so the notification opens its main
		// entry point.
		Intent intent = getPackageManager().getLaunchIntentForPackage(packagename);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

		NotificationCompat.Builder nbuilder = new NotificationCompat.Builder(this);
		nbuilder.setContentTitle("Belsarex Services");
		nbuilder.setContentText("I'm active");
		nbuilder.setSmallIcon(R.drawable.ic_stat);
		nbuilder.setOngoing(true);
		nbuilder.setContentIntent(contentIntent);
		Notification notification = nbuilder.build();
		// The notification uses id 2; another startForeground call with the same id replaces it.
		startForeground(2, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only a non-null intent stops the service; a null intent leaves it running.
		if (intent != null) {
			Log.i("BelsarexServices", "SomeService: onStartCommand");
			stopSelf();
		}
		return START_STICKY_COMPATIBILITY;
	}
}
