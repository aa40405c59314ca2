/*
 * Shows one status-bar notification, plays an alert sound through PlayerService and, inside the
 * day window, raises ring and music volume to their maximum. Each startNotification variant first
 * resets ticker, content, urgency and sound with setDefaults and then overrides some of them.
 * doNotify reads those shared fields, so they must be set before it runs. Urgent alerts also
 * record their time in the MyPrefs preferences under LAST_ALARM.
 */
package com.belsarex.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class Notifier {
	/**
	 * Any value above URGENCY_LOW counts as urgent when doNotify decides whether to store
	 * LAST_ALARM.
	 */
	public static final int URGENCY_LOW = 0, URGENCY_HIGH_15 = 1, URGENCY_HIGH_60 = 2, URGENCY_EXTREME = 3;
	private final Context context;
	private SharedPreferences sharedPreferences;
	private final String title = "Belsarex Services";
	private String ticker;
	private String content;
	private final Intent mainIntent;
	private int soundid, urgency;
	public Notifier(Context context) {
		this.context = context;
		sharedPreferences= context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        String packagename = context.getPackageName();
    	mainIntent = context.getPackageManager().getLaunchIntentForPackage(packagename);
    	// The launch intent is started from a notification rather than from an activity, so it
    	// needs the new-task flag.
    	mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}
	
	public void setDefaults(){
	    ticker = "New Message Alert!";
	    content = "message received";
	    urgency = URGENCY_LOW;
	    soundid = R.raw.chickens_sound;
	}
	
	public void startNotification(String ticker, String content){
		setDefaults();
		this.ticker = ticker;
		this.content = content;
		doNotify();
	}
	
	/**
	 * Sets ticker, content and urgency without calling doNotify.
	 */
	public void startNotification(String ticker, String content, int urgency){
		setDefaults();
		this.ticker = ticker;
		this.content = content;
		this.urgency = urgency;
	}
	
	public void startNotification(int urgency) {
		setDefaults();
		this.urgency = urgency;
		// An unknown value such as 7 falls to the low-urgency texts and sound, yet the urgency
		// field keeps 7, so doNotify still records LAST_ALARM.
		switch (urgency){
		case URGENCY_EXTREME:
        	ticker = "URGENT !!!!";
        	content = "Please read your massages !";
        	// The repeating crow is chosen only when the stored device name contains Belsarex;
        	// otherwise the other rooster sound plays.
        	if ( hardNotify() )
        	   soundid = R.raw.roostercrow_repeat;
        	else
          	   soundid = R.raw.dead_rooster;
			break;
		case URGENCY_HIGH_60:
        	ticker = "URGENT !!!!";
        	content = "message received";
        	soundid = R.raw.rooster_crow;
			break;
		case URGENCY_HIGH_15:
        	ticker = "URGENT !!!!";
        	content = "message received";
        	soundid = R.raw.rooster_crow;
			break;
		case URGENCY_LOW:
		default:
    	    ticker = "New Message Alert!";
    	    content = "message received";
    	    soundid = R.raw.chickens_sound;
			break;
		}
		doNotify();
	}
	
	public void doNotify(){
		sendNotification();
		// Volume is raised only during working hours; outside them the sound still plays at the
		// current volume.
		if ( isWorkingHours() )
    	    setSoundVolume();
		playSound(soundid);
		// Stores seconds since the epoch, and commit writes synchronously before returning.
		if ( urgency > 0 ) /* only store urgent alarms */ 
    	    sharedPreferences.edit().putLong("LAST_ALARM", System.currentTimeMillis()/1000).commit();
	}

	private void sendNotification() {
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
		notification.setContentTitle(title);
		notification.setContentText(content);
		notification.setTicker(ticker);
		notification.setSmallIcon(R.drawable.ic_stat);
		notification.setAutoCancel(true);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// intent each time.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setContentIntent(pIntent);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id of 0 means each new notification replaces the one before it.
		manager.notify(0, notification.build());
	}
	
	private boolean hardNotify(){
		String nm = sharedPreferences.getString("DEVICE_NAME", "");
		// A missing DEVICE_NAME falls back to an empty string and gives false.
		return nm.contains("Belsarex");
	}

	private void playSound(int resid) {
		Intent iSound = new Intent(context,PlayerService.class);
		iSound.putExtra("resid", resid);
		context.startService(iSound);	
	}
	
    private void setSoundVolume(){
    	setMaxVolume(AudioManager.STREAM_RING);
    	setMaxVolume(AudioManager.STREAM_MUSIC);
    }
    
    private void setMaxVolume(int audiostream){
		 AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		 int currentVolume = audio.getStreamVolume(audiostream);
		 int maxVolume = audio.getStreamMaxVolume(audiostream);
		 Log.d("BelsarexServices","volume = " + currentVolume);
		 Log.d("BelsarexServices","max volume = " + maxVolume);
		 // Flags 0 sets the level without showing the system volume panel; the level is read again
		 // afterwards only for the log.
		 audio.setStreamVolume(audiostream, maxVolume, 0);
		 currentVolume = audio.getStreamVolume(audiostream);
		 Log.d("BelsarexServices","volume = " + currentVolume);
    }
    
	@SuppressLint("SimpleDateFormat")
	public boolean isWorkingHours(){
		boolean result = true;
		// Packages whose name contains client skip the time check and always count as working
		// hours.
		if ( ! context.getPackageName().contains("client") ) {
		   SimpleDateFormat dateFormat = new SimpleDateFormat("HH");
		   dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		   String ts = dateFormat.format(System.currentTimeMillis());
		   try{
			   int hour = Integer.parseInt(ts); 
			   Log.d("BelsarexServices","this hour = " + hour);
			   // The hour is taken in GMT+8, so 08 through 19 count as working hours, while 07 or
			   // 20 gives false.
			   if ( hour < 8 || hour >= 20 ){
				   result = false;
			   }
		    }catch(Exception e){
		    	// A parse failure also counts as outside working hours.
		    	result = false;
		    	Log.e("BelsarexServices", e.getMessage());
		    }
			if ( result )
				Log.d("BelsarexServices","isWorkingHours = true");
		}
	    return result;
	}

}
