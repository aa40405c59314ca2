/*
 * Plays one raw sound resource per start request, named by the resid extra, and keeps the CPU
 * awake until the sound ends. IntentService handles requests one at a time on a worker thread, so
 * sounds sent in quick succession play in turn instead of overlapping.
 */
package com.belsarex.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Log;

public class PlayerService extends IntentService {
    private MediaPlayer mediaPlayer;
    
    public PlayerService() {
        super(PlayerService.class.getSimpleName());
    }
	
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener(){

		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d("BelsarexServices", "MyPlayerService onCompletion");
			mp.stop();
			mp.release();
		}
    };

	@SuppressLint("Wakelock")
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("BelsarexServices", "MyPlayerService onStartCommand");
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyPlayerService");
				
		// A partial wake lock keeps playback going with the screen off until the release at the
		// end.
		wl.acquire();
		
		int resid = intent.getIntExtra("resid", 0);
		// A missing extra gives 0, and then nothing is played.
		if (resid>0){
			play(resid);
			boolean waiting = true;
			// Polls every 300 ms until playback stops, holding the worker thread for the length of
			// the sound.
			while(waiting){
				try{ Thread.sleep(300);}catch(Exception e){};
				waiting = mediaPlayer.isPlaying();
			}
		    mediaPlayer.stop();
		    mediaPlayer.release();
		}
	    
	    wl.release();
	}
	
	private void play(int resid){
		try {
		   Log.d("BelsarexServices", "MyPlayerService resid: " + resid);
		   mediaPlayer = MediaPlayer.create(this, resid);
		   mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
