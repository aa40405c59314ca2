/*
 * Runs a background Android service that moves start requests onto one HandlerThread, where
 * ServiceHandler reads each request's ACTION code and drives the MQTT client and message handler
 * to publish built messages, register, request connections, reconnect or republish. Callers start
 * it through the static requestAction overloads, which attach ACTION and optional intvar, strvar,
 * extravar or boolvar extras. setAlarm and setAlarmClock schedule ACTION broadcasts for later, and
 * updateUI and updateConnections send results back as local broadcasts. Values in the MyPrefs
 * preferences (REGISTERED, APP_BLOCKED, KEEP_RUNNING, ACTIVITY_RUNNING, LAST_ACTION) decide
 * whether a request is handled or the service stops itself.
 */
package com.belsarex.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;

public class MQTTService extends Service {
    public MQTTClient mqttClient;
    public String mqttUsername;
    public String mqttPassword;
    /**
     * Topic list handed to mqttClient.reStart when a REGISTER_RESP action arrives.
     */
    public ArrayList<String> mqttTopics;
    public MQTTMessageHandler messageHandler;
    public Looper mServiceLooper;
    public ServiceHandler mServiceHandler;
    /**
     * Opened in onCreate; handleMessage and timeToStop read it, so no message may be handled
     * before onCreate has run.
     */
    public SharedPreferences sharedPreferences;
    public final int SERVICE_NONE = 0;
    private String androidId;
    public Context context;
    public HandlerThread thread;
    /**
     * Set once the connections list has been requested after MQTT_CONNECTED, so later
     * MQTT_CONNECTED actions in the same service instance publish nothing more.
     */
    public boolean conRequested = false;

    public static int INTERVAL = 900;
    public static int UPDATE = 0, REMOVE = 1;

            /**
             * Codes carried in the ACTION extra and switched on in handleMessage; any code above
             * 99 is instead passed to messageHandler.createMessage and published.
             */
            public static final int 
	        NONE = 0,
	        REGISTER_RESP = 1,
	        UPDATE_CONNECTIONS = 3,
	        PERMISSION_DENIED = 4,
	        REGISTER_REQ = 6,
	        MQTT_RECONNECT = 7,
	        MQTT_REPUBLISH = 8,
        	MQTT_CONNECTED = 10,
      		ADD_TOPIC = 11,
      		SEND_SMS = 12,
     		CONNECTIONS_REQ = 13,
      		PENDING_REQ = 14;


    // Handler that receives messages from the thread
	private final class ServiceHandler extends Handler {
        /**
         * Partial wake lock keeps the CPU running while a queued request is handled; the isHeld
         * check before acquire means one handled message adds at most one hold.
         */
        private PowerManager.WakeLock wl;
	    public ServiceHandler(Looper looper) {
	      super(looper);
	      wl = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyService");
	      
	    }
	      
	    @SuppressLint("Wakelock")
		@Override
	    public void handleMessage(Message msg) {
	    // Every handled message takes the lock; both branches below release it, except when the
	    // queue still has a message with what code 1.
	    if (!wl.isHeld()) wl.acquire();
	    showLog();
	    
	    // Get input extras from the calling Activity
	    Bundle bundle = (Bundle) msg.obj;
	    final int ACTION = bundle.getInt("ACTION");
	    Log.d("BelsarexServices", "ACTION = " + ACTION);
	    // Java's && binds tighter than ||, so this reads: keep going, or republish while queued
	    // messages exist, or handle SEND_GCM_TOKEN. For example, after 11 idle minutes a
	    // MQTT_REPUBLISH passes only if MQTTClient.hasMessages is true, while SEND_GCM_TOKEN
	    // always passes.
	    if (!timeToStop() || MQTTClient.hasMessages(context) && ACTION == MQTT_REPUBLISH || ACTION == MQTTMessageHandler.SEND_GCM_TOKEN) {
	        //Initialize MQTT Client
	        if (mqttClient == null) startClient();
	   	            
	        // Bundle.getInt returns 0 and getString returns null when the caller did not supply
	        // intvar or strvar, so actions sent without them see 0 and null.
	        Integer auto_id = bundle.getInt("intvar");
	        String str = bundle.getString("strvar");
			// For example, ACTION 120 is turned into a message by createMessage and published; a
			// null result means nothing is sent, and no case of the switch below matches 120.
			if(ACTION > 99) {
	            String message[] = messageHandler.createMessage(ACTION,auto_id,str);
	            if(message != null) mqttClient.publish(message);
	        }
	
	        // A missing REGISTERED key counts as not registered.
	        boolean isRegistered = sharedPreferences.getBoolean("REGISTERED",false);
	        switch(ACTION) {
	  		case NONE:
	  			setAlarm();
	  			break;
	  		case REGISTER_REQ: 
				// Registration is published only once REGISTERED is true-free; a device already
				// marked registered sends nothing.
				if(!isRegistered) {
					String[] message = messageHandler.createMessage(REGISTER_REQ,null,str);
					mqttClient.publish(message);
				}
	  			break;
			case REGISTER_RESP:
				mqttClient.reStart(mqttTopics);
				updateUI("MainActivity",context,REGISTER_RESP);
				break;
				// The connections list is requested only for a registered device, and only on the
				// first connect event per service instance.
				case MQTT_CONNECTED:
					if (isRegistered && !conRequested) {
						String[] message = messageHandler.createMessage(CONNECTIONS_REQ,null,null);
						mqttClient.publish(message);
						conRequested = true;
					}
					break;
				case SEND_SMS:
					messageHandler.sendSms(auto_id);
			        break;
				// Unlike MQTT_CONNECTED, an explicit CONNECTIONS_REQ always publishes, whatever
				// conRequested or REGISTERED hold.
				case CONNECTIONS_REQ:
					String[] message = messageHandler.createMessage(CONNECTIONS_REQ,null,null);
					mqttClient.publish(message);
					break;
		    case MQTT_RECONNECT:
		        if (!mqttClient.isConnected()) mqttClient.connect();
		        break;
			case MQTT_REPUBLISH:
			    mqttClient.rePublish();
			    break;
			}
			handleAction(bundle);
            Log.i("BelsarexServices","MyService: handleMessage finish");
            // Only messages whose what code is 1 keep the wake lock held; otherwise it is released
            // here.
            boolean hasMessages = mServiceHandler.hasMessages(1);
            if (hasMessages) Log.i("BelsarexServices","MyService hasMessages");
	        else wl.release();
	   	} else {
	   		// The inactivity limit has passed and the action is not exempt, so the lock is dropped
	   		// before the service disconnects and stops itself.
	   		wl.release();
	   		stopRunning();
	   	}
  	  }
	}

	/**
	 * Shows an ongoing notification with id 2 whose tap opens the package's launch activity,
	 * keeping the service in the foreground.
	 */
	public void startForeground() {
		Intent intent = getMainActivityIntent(this);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		NotificationCompat.Builder nbuilder = new NotificationCompat.Builder(this);
		nbuilder.setContentTitle("Belsarex Services");
		nbuilder.setContentText("I'm active");
		nbuilder.setSmallIcon(R.drawable.ic_stat);
		nbuilder.setOngoing(true);
		nbuilder.setContentIntent(contentIntent);
		Notification notification = nbuilder.build();
		startForeground(2, notification);
	}

	public void startClient() {
 		
		
	}
	 
    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
    super.onCreate();
    Log.d("BelsarexServices", "MyService onCreate");

    sharedPreferences = getSharedPreferences("MyPrefs",Context.MODE_PRIVATE);

    androidId = Globals.getAndroidId(this);
    context = this;

    // Start up the thread running the service.  Note that we create a
	// separate thread because the service normally runs in the process's
	// main thread, which we don't want to block.  We also make it
	// background priority so CPU-intensive work will not disrupt our UI.
	thread = new HandlerThread("ServiceStartArguments",Process.THREAD_PRIORITY_BACKGROUND);
	thread.start();
	  
	// Get the HandlerThread's Looper and use it for our Handler 
	mServiceLooper = thread.getLooper();
	mServiceHandler = new ServiceHandler(mServiceLooper);
	
	//Allow network operations on any thread
	if (Build.VERSION.SDK_INT >= 9) {
   		// StrictMode.setThreadPolicy applies only to the calling thread, here the main thread that
   		// runs onCreate.
   		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
    	.permitAll().build();
    	StrictMode.setThreadPolicy(policy);
	}
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent comes from the system restarting this sticky service; nothing is queued
		// and the service stays sticky.
		if(intent != null) {
			Log.i("BelsarexServices","MyService: onStartCommand");

			boolean appBlocked = sharedPreferences.getBoolean("APP_BLOCKED",false);
	
			if(appBlocked) {
			    // A blocked app unsubscribes first, then disconnects and stops, and returns
			    // START_NOT_STICKY so the system does not restart it.
			    if(mqttClient != null)mqttClient.unSubscribe();
	            return stopRunning();
			} else {
			Message msg = mServiceHandler.obtainMessage();
			// The extras bundle becomes msg.obj, which handleMessage casts back to Bundle to read
			// ACTION.
			msg.obj = intent.getExtras();
			mServiceHandler.sendMessage(msg);
			}
		}
		return START_STICKY;
		}
	
	public void showLog() {
		//Print out details
    	Log.i("BelsarexServices", "Android id: " + androidId);
   	}

	/**
	 * Returns true once more than 600000 ms (10 minutes) have passed since LAST_ACTION; for
	 * example, LAST_ACTION set 11 minutes ago gives 660000 > 600000.
	 */
	public boolean timeToStop() {
        //Allow application to run indefinitely
        final boolean activityRunning = sharedPreferences.getBoolean("ACTIVITY_RUNNING",false);
        final boolean keeprunning = sharedPreferences.getBoolean("KEEP_RUNNING",false);
        Log.i("BelsarexServices","activityRunning = "+activityRunning);
    	// KEEP_RUNNING overrides the timer, so the service never stops on inactivity.
    	if(keeprunning) return false;

        // While the activity is running, LAST_ACTION is refreshed to now, so the elapsed time
        // stays near zero.
        if(activityRunning) sharedPreferences.edit().putLong("LAST_ACTION",System.currentTimeMillis()).commit();
        long now = System.currentTimeMillis(); 
        // A missing LAST_ACTION defaults to the current time, which counts as just active.
        long lastAction = sharedPreferences.getLong("LAST_ACTION",System.currentTimeMillis());
        long lapsed = now - lastAction;
    	Log.i("BelsarexServices","lapsed = "+lapsed/1000);
      	return now - lastAction > 600000;
    }

	public int stopRunning() {
		if (mqttClient != null) mqttClient.disConnect();
		stopForeground(true);
		stopSelf();
		return Service.START_NOT_STICKY;
	}

	public void handleAction(Bundle bundle) {
		return;
	}
 
	@Override
    public void onDestroy() {
      Log.i("BelsarexServices","Service onDestroy()");
      
  	  mServiceLooper.quit();
	  thread.quit();
      if(mqttClient != null) mqttClient.close();
      // Backdating LAST_ACTION by 20 minutes (1200000 ms > 600000) makes the next timeToStop
      // return true at once unless KEEP_RUNNING is set or the activity is running.
      sharedPreferences.edit().putLong("LAST_ACTION",System.currentTimeMillis()-20*60*1000).commit();
    }

    public static Intent getMainActivityIntent(Context context) {
	   final String packagename = context.getPackageName();
   	   return context.getPackageManager().getLaunchIntentForPackage(packagename);
    }
 
    /**
     * Loads the class named by the package name plus ".MyService" by reflection; returns null when
     * it cannot be loaded.
     */
    public static Class<?> getMyService(Context c) {
		Class<?> intentClass = null;
        String packagename = c.getPackageName();

        try {
		   intentClass = Class.forName(packagename + ".MyService");
        } catch (Exception ex) {
           return null;
        }
        return intentClass;
    }
    

	/**
	 * Only receivers registered with LocalBroadcastManager in this process for the action
	 * "MainActivity" get this.
	 */
	public static void updateConnections(final Context context) {
		//This is used to tell MainActivity to update the connections list
		Intent intent = new Intent("MainActivity");
		intent.putExtra("ACTION",UPDATE_CONNECTIONS);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

    public static void setAlarmClock(Context context, int action, int timelap) {
        //timelap is the alarm trigger time from now in seconds
    	Intent i = new Intent("belsarex.intent.action.ALARM");
	    i.putExtra("ACTION",action);
	 
	    setAlarmClock(context,i,timelap);
    }
 
    @SuppressLint("NewApi")
    public static void setAlarmClock(Context context, Intent intent, int timelap) {
        //timelap is the alarm trigger time from now in seconds

        int requestcode = intent.getIntExtra("ACTION",0);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    PendingIntent pi = PendingIntent.getBroadcast(
	    context,requestcode,intent,0);

	    // 1000*timelap is int arithmetic, so timelap must stay at or below 2147483 seconds; for
	    // example, 900 gives an alarm 900000 ms (15 minutes) from now.
	    long nextalarm = System.currentTimeMillis() + (1000*timelap);

	    //Use setAlarmClock() 

	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	      // From Lollipop on, the alarm is set as an alarm clock with pi as its show intent; API
	      // 19 to 20 use setExact, and older versions fall back to set.
	      AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(nextalarm,pi);
	      am.setAlarmClock(alarmClockInfo,pi);
		} else if (Build.VERSION.SDK_INT >= 19) {
          //setExact(int type, long triggerAtMillis, PendingIntent operation).
          am.setExact(AlarmManager.RTC_WAKEUP,nextalarm,pi);
        } else {
        	am.set(AlarmManager.RTC_WAKEUP,nextalarm,pi);
		}
    }

	public void setAlarm() {
		
	}
    public static void setAlarm(Context context, int action, int timelap) {
        //timelap is the alarm trigger time from now in seconds
    	Intent i = new Intent("belsarex.intent.action.ALARM");
	    i.putExtra("ACTION",action);
	 
	    setAlarm(context,i,timelap);
    }

    @SuppressLint("NewApi")
	public static void setAlarm(Context context, Intent intent, int timelap) {
        //timelap is the alarm trigger time from now in seconds

        int requestcode = intent.getIntExtra("ACTION",0);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    PendingIntent pi = PendingIntent.getBroadcast(
	    context,requestcode,intent,0);

	    long nextalarm = System.currentTimeMillis() + (1000*timelap);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	      // From Marshmallow on, setExactAndAllowWhileIdle lets the alarm fire during Doze idle.
	      am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,nextalarm,pi);
	    } else if (Build.VERSION.SDK_INT >= 19) {
          //setExact(int type, long triggerAtMillis, PendingIntent operation).
          am.setExact(AlarmManager.RTC_WAKEUP,nextalarm,pi);
        } else {
        	am.set(AlarmManager.RTC_WAKEUP,nextalarm,pi);
		}
    }


    /**
     * Each overload starts the service with ACTION plus its extras; handleMessage reads intvar and
     * strvar itself and passes the whole bundle to handleAction.
     */
    public static void requestAction(Context c, int ACTION) {
  	   Intent service = new Intent(c,getMyService(c));
   	   service.putExtra("ACTION",ACTION);
  	   c.startService(service);
    }

    public static void requestAction(Context c, int ACTION, int intvar) {
       Intent service = new Intent(c,getMyService(c));
       service.putExtra("ACTION",ACTION);
       service.putExtra("intvar",intvar);
       c.startService(service);
    }

    public static void requestAction(Context c, int ACTION, String strvar) {
       Intent service = new Intent(c,getMyService(c));
       service.putExtra("ACTION",ACTION);
       service.putExtra("strvar",strvar);
       c.startService(service);
    }

    public static void requestAction(Context c, int ACTION, int intvar, int extravar) {
       Intent service = new Intent(c,getMyService(c));
       service.putExtra("ACTION",ACTION);
       service.putExtra("intvar",intvar);
       service.putExtra("extravar",extravar);
       c.startService(service);
    }

    public static void requestAction(Context c, int ACTION, int intvar, String strvar) {
       Intent service = new Intent(c,getMyService(c));
       service.putExtra("ACTION",ACTION);
       service.putExtra("intvar",intvar);
       service.putExtra("strvar",strvar);
       c.startService(service);
    }

    public static void requestAction(Context c, int ACTION, boolean boolvar) {
        Intent service = new Intent(c,getMyService(c));
        service.putExtra("ACTION",ACTION);
        service.putExtra("boolvar",boolvar);
        c.startService(service);
    }

    /**
     * Broadcasts locally with className as the intent action, so receivers filter by screen name;
     * the overloads below add the value as a "var" extra of Integer or String.
     */
    public static void updateUI(String className, Context context, int action) {
        final Intent intent = new Intent(className);
        intent.putExtra("ACTION",action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);    
    }

    public static void updateUI(String className, Context context, int action, int auto_id) {
    	final Intent intent = new Intent(className);
        intent.putExtra("ACTION",action);
        intent.putExtra("var",Integer.valueOf(auto_id));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);    
    }

    public static void updateUI(String className, Context context, int action, String messageid) {
    	final Intent intent = new Intent(className);
        intent.putExtra("ACTION",action);
        intent.putExtra("var",messageid);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);    
    }

}
