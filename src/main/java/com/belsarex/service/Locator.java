/*
 * Wraps Android location, GPS-status and Wi-Fi queries for a service. It reports permission and
 * provider state, checks the connected Wi-Fi network against an SSID and BSSID pair kept in the
 * "MyPrefs" preferences, and asks the GPS or network provider for a single fix. Each location
 * listener acts on its first fix only: it removes itself and hands the fix to processLocation.
 * When the GPS engine reports that it has started, a one-second watchdog runs on the Handler; if
 * no fix arrives within about two minutes, the watchdog tears down the GPS listeners and calls
 * gpsTimeout. The constructor does not set wifiManager, so it must be assigned before the Wi-Fi
 * methods run while Wi-Fi is connected.
 */
package com.belsarex.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class Locator {
	/**
	 * Status codes in the 300 range; CHECKING_LOCATION is the one sent to the UI when GPS starts.
	 */
	public static final int GPS_DISABLED = 300; 
	public static final int NO_PERMISSION = 301;  
    public static final int CHECKING_LOCATION = 302;  
    public static final int NOT_AT_WORK = 303;  
    public static final int UPDATE_HOURS = 304;  
    public static final int GPS_TIMEOUT = 305;

	/**
	 * Keys into sharedPreferences, except WIFI, which is compared with the active network's type
	 * name.
	 */
	public static final String BSSID = "BSSID"; 
    public static final String SSID = "SSID"; 
	public static final String WIFI = "WIFI"; 
	public static final String latitude = "latitude";
	public static final String longitude = "longitude";
	public static final String IS_GPS_ENABLED = "IS_GPS_ENABLED";
	public static final String IS_NET_ENABLED = "IS_NET_ENABLED";
	
    private final String defSSID = "";
	    
	public Context context;
    public SharedPreferences sharedPreferences;
	public WifiManager wifiManager;
    
    private LocationManager locationManager;
    private myLocationListener netLocationListener;

    private myLocationListener gpsLocationListener;
    /**
     * Watchdog ticks elapsed since the GPS engine last reported a start; each status listener
     * resets it to 0 at that point.
     */
    private int count = 0;
    private GpsStatusListener gpsListener;
    private GnssStatusCallback gnssStatusCallback;

    //the following code is used to start and stop timer
    final Handler m_handler = new Handler();
    
    /**
     * Each run either adds one to count and reposts itself after 1000 ms, or, once count passes
     * 120, stops GPS and signals a timeout. Trace: the first run happens at start with count 0.
     * The run at about 120 s raises count to 121. The run at about 121 s then times out.
     */
    final Runnable m_handlerTask = new Runnable()
    {
    	 @SuppressLint("NewApi")
		@Override 
         public void run() {             
             Log.d("BelsarexServices","lapsed: "+count);
    		 if  ( count > 120 ) {
	             Log.d("BelsarexServices","lTomeout"); 				    			
	             stopGPSListener();
	             locationManager.removeUpdates(gpsLocationListener);
	             gpsTimeout();
    		 } else {
    		      count++;
    		      // Runs the Runnable every second.
    		      m_handler.postDelayed(this, 1000);    			 
    		 }
	     };
    };

	
	/**
	 * Only context, locationManager and sharedPreferences are set here; wifiManager is left for
	 * the caller to assign.
	 */
	public Locator(Context context) {
		this.context = context;
        locationManager= (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	    sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
	}
	
	public boolean hasPermission() {
		return  Globals.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);	
	}
	
	/**
	 * Only providers that are currently enabled are listed, so a disabled GPS provider yields
	 * false.
	 */
	public boolean isGPSEnabled(){
    	List<String> providers = locationManager.getProviders(true);
	    
    	return providers.contains(LocationManager.GPS_PROVIDER);
    }

	@SuppressLint("NewApi")
	public boolean isAirplaneMode(){
		boolean isMode;		
		// From API 17 the airplane flag is read under the Global key, and below that under the
		// System key; a missing value counts as off.
		if (Build.VERSION.SDK_INT >= 17){
			isMode = (Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
		} else {
		    isMode = (Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0);
		}		
		return isMode;
    }	
	
    /**
     * Static variant that stores nothing; it returns true only when both GPS and network providers
     * are enabled.
     */
    public static boolean checkProviders(Context context) {
    	LocationManager locManager;
	    locManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	    
	    boolean isGpsEnabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    boolean isNetworkEnabled = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	    return isGpsEnabled && isNetworkEnabled;
    }
	
	/**
	 * Stores each provider flag separately; startNetLocations reads IS_NET_ENABLED right after
	 * calling this.
	 */
	public void checkProviders() {
	    boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	    sharedPreferences.edit().putBoolean(IS_GPS_ENABLED, isGpsEnabled).commit();
	    sharedPreferences.edit().putBoolean(IS_NET_ENABLED, isNetworkEnabled).commit();
	}	
    
	/**
	 * Returns null unless there is an active network whose type name equals "WIFI" and that is
	 * connected.
	 */
	private WifiInfo getWifiInfo(){
		 WifiInfo lWifiInfo = null;
	    	ConnectivityManager cManager;
	    	cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo networkInfo = cManager.getActiveNetworkInfo();
		    if (  networkInfo != null ) {
			    boolean isConnected = networkInfo.getTypeName().equals(Locator.WIFI) && networkInfo.isConnected();
			    if ( isConnected ) {   	 
			   	    lWifiInfo = wifiManager.getConnectionInfo(); 	
			    }
		    }
	    return lWifiInfo;
	}
	
    /**
     * Android reports the SSID wrapped in quotes, so they are stripped before comparing. Both the
     * SSID and the BSSID must equal the stored values for the network to count as valid.
     */
    public boolean isValidWifi() {
    	WifiInfo wifiInfo = getWifiInfo();
    	boolean validWifi = false;
        
        if ( wifiInfo != null ) 
        {
           	String ssid = wifiInfo.getSSID().replace("\"","");
            String bssid = wifiInfo.getBSSID();
            
            if ( ( ssid.equals(sharedPreferences.getString(SSID, defSSID)) ) && 
        		 ( bssid.equals(sharedPreferences.getString(BSSID, ""))	   ) ) 
            {
        	    validWifi = true;     	
           	}
        }
        return validWifi;
    }    

    /**
     * With connected true and the current SSID equal to the stored one, the current BSSID is
     * stored, so a later isValidWifi accepts this access point. With false, nothing happens.
     */
    public void setValidWifi(boolean connected) 
    {
        if (connected)
        {
        	WifiInfo wifiInfo = getWifiInfo();
        	if ( wifiInfo != null) 
        	{
               	String ssid = wifiInfo.getSSID().replace("\"","");
                String bssid = wifiInfo.getBSSID();
                if ( ( ssid.equals(sharedPreferences.getString(SSID, defSSID)) )  )
                {
                     sharedPreferences.edit().putString(BSSID, bssid).commit();
                }
        	}  
         }        
    }    

    public void startLocations() {
    }

	
	@SuppressLint("NewApi")
	private void stopGPSListener() {
        m_handler.removeCallbacks(m_handlerTask);
        if ( gpsLocationListener != null ) {
            locationManager.removeUpdates(gpsLocationListener);        	
        }
        if ( gnssStatusCallback != null ) {
            locationManager.unregisterGnssStatusCallback(gnssStatusCallback);        	
        }
        if ( gpsListener != null ) {
            locationManager.removeGpsStatusListener(gpsListener);
        }
	}
	
    /**
     * Stops the GPS side together with its watchdog, then the network listener if one was created.
     */
    public void stopLocations() {
        stopGPSListener();
        if ( netLocationListener != null ) {
            locationManager.removeUpdates(netLocationListener);
        }
    }

    /**
     * Creates a fresh listener on each call. From API N it registers a GnssStatus callback; below
     * that, it replaces any earlier GpsStatusListener so two are never registered at once. Updates
     * are requested with a 2000 ms minimum interval and a 1 m minimum distance. The watchdog
     * starts only when the engine reports a start, not here.
     */
    public void startGPSLocations() {
        gpsLocationListener = new myLocationListener(LocationManager.GPS_PROVIDER);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        	gnssStatusCallback = new GnssStatusCallback();
            locationManager.registerGnssStatusCallback(gnssStatusCallback);            
        } else {
            if ( gpsListener != null ) {
                locationManager.removeGpsStatusListener(gpsListener);
            }         	
            gpsListener = new GpsStatusListener();
            locationManager.addGpsStatusListener(gpsListener);
        }
        
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 1, gpsLocationListener);
        Log.d("BelsarexServices", "gps started");
    	MQTTService.updateUI("HoursheetFragment",context, CHECKING_LOCATION);

    	
    }

    public void startNetLocations() {
        // The provider flags are refreshed first, so the preference read below reflects the
        // current state.
        checkProviders();
    	if ( hasPermission() && sharedPreferences.getBoolean(IS_NET_ENABLED,false) ) { 		
	        netLocationListener = new myLocationListener(LocationManager.NETWORK_PROVIDER);
	            
	        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 1, netLocationListener);
	        Log.d("BelsarexServices", "network started");
    	}
    }

    // Called with the first fix of a listener; this base version only logs
    public void processLocation(Location location, String provider)
    {
        Log.i("BelsarexServices", "Sending location");
    }
    
    public void gpsTimeout() {
    	
    }
            
	/**
	 * Uses the spherical law of cosines. The cosine is clamped to 1 because rounding can push it
	 * slightly above 1, and acos would then return NaN. The arc in degrees times 60 gives nautical
	 * miles, and times 1.1515 gives statute miles; the result is that mile figure times 1000.
	 * Example: (0,0) to (0,1) gives an arc of 1°, which is 69.09 miles, so the method returns
	 * about 69090.
	 */
	public double distance(double lat1, double lon1, double lat2, double lon2) {
		Log.d("BelsarexServices","Lat1: "+lat1);
		Log.d("BelsarexServices","Lat2: "+lat2);
		Log.d("BelsarexServices","Long1: "+lon1);
		Log.d("BelsarexServices","Long2: "+lon2);
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2) ) * Math.cos(deg2rad(theta));
		dist = Math.acos(Math.min(dist, 1));
		dist = rad2deg(dist);
		dist = dist * 60 * 1.1515;
		dist = dist * 1000;
		return (dist);
		}
	
	private double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
		}

	private double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
		}

	/**
	 * The synchronized fired flag makes sure processLocation runs at most once per listener, even
	 * if further updates were already queued. A GPS listener also stops the watchdog and status
	 * listeners. The provider is compared by reference, which holds because it was assigned from
	 * the same constant.
	 */
	private class myLocationListener implements LocationListener {
		private String provider; 
		boolean fired = false;
	
		public myLocationListener(String provider){
		    this.provider = provider;
		}
	
		public synchronized void onLocationChanged(Location loc) {
        	Log.d("BelsarexServices","onLocationChanged");
        if ( ! fired) {
    		fired = true;
		    if ( provider == LocationManager.GPS_PROVIDER ) { 
		    	stopGPSListener();
		    }
	        locationManager.removeUpdates(this);
	        processLocation(loc, provider);	        
        }
	    }
	    
	    public void onStatusChanged(String provider, int status, Bundle extras) {
	    	Log.d("BelsarexServices", "onStatusChanged");
	    }
	    
	    public void onProviderEnabled(String provider) { 
	    	Log.d("BelsarexServices", provider+ " ensabled");
	    }
	    
	    public void onProviderDisabled(String provider) { 
	    	Log.d("BelsarexServices", provider+ " disabled");
	    }
	}
	
	/**
	 * Used from API N. onStarted resets count, drops any pending tick and runs the watchdog at
	 * once on the callback thread; from then on the watchdog reposts itself every second.
	 */
	@SuppressLint("NewApi")
	private class GnssStatusCallback extends GnssStatus.Callback {

	    @Override
	    public void onFirstFix(int ttffMillis) {
	        Log.d("BelsarexServices", "GpsStatus: GPS_EVENT_FIRST_FIX");
	    }

	    @Override
	    public void onSatelliteStatusChanged(GnssStatus status) {
	        Log.d("BelsarexServices", "GpsStatus: GPS_EVENT_SATELLITE_STATUS");
	    }

	    @Override
	    public void onStarted() {
	    	Log.d("BelsarexServices", "GpsStatus: GPS_EVENT_STARTED");	    
	        count = 0;
	        m_handler.removeCallbacks(m_handlerTask);
	        m_handlerTask.run();
	    }

	    @Override
	    public void onStopped() {
	        Log.d("BelsarexServices", "GpsStatus: GPS_EVENT_STOPPED");
	    }
	}	

	
	/**
	 * Status listener for versions before API N. Its start event restarts the watchdog the same
	 * way the GnssStatus callback does. On a satellite-status event it fetches a fresh GpsStatus
	 * and logs each satellite.
	 */
	private class GpsStatusListener implements GpsStatus.Listener {
	
		public GpsStatusListener(){
		}
		public void onGpsStatusChanged(int event) {
	      switch (event) {
	         case GpsStatus.GPS_EVENT_STARTED:
		    	Log.d("BelsarexServices", "GpsStatus: GPS_EVENT_STARTED");	    
		        count = 0;
		        m_handler.removeCallbacks(m_handlerTask);
		        m_handlerTask.run();
	            break;	              
	         case GpsStatus.GPS_EVENT_STOPPED:
	            Log.d("BelsarexServices", "GpsStatus: GPS_EVENT_STOPPED");
	            break;           
	         case GpsStatus.GPS_EVENT_FIRST_FIX:
	        	 Log.d("BelsarexServices", "GpsStatus: GPS_EVENT_FIRST_FIX");
	        	 break;   
	         case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
	        	Log.d("BelsarexServices", "GpsStatus: GPS_EVENT_SATELLITE_STATUS");

	             GpsStatus status = locationManager.getGpsStatus(null);
	             Iterable<GpsSatellite> satellites = status.getSatellites();

	             Iterator<GpsSatellite> satI = satellites.iterator();
	             while (satI.hasNext()) {
	                 GpsSatellite satellite = satI.next();
	                 Log.d("BelsarexServices", "satellite:  " +satellite.toString());

	             }
	             break;  	
	        }    	            
	    }    
    }

 }
