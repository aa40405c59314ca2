/*
 * Does background work for the app on the IntentService worker thread, one intent at a time. An
 * intent with a positive "imgid" downloads that image, stores it in the nanny database row with
 * the same id and tells NannyFragment with NANNY_RESP. Any other intent goes to FileUpload, and
 * its response text is passed to MainActivity with code 800.
 */
package com.belsarex.customer;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;

import com.belsarex.service.NannyDatabaseHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ShareService extends IntentService {

	public ShareService() {
        super(ShareService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing "imgid" defaults to 0 and takes the upload branch.
		int id = intent.getIntExtra("imgid", 0);
		if (id > 0) {
			byte[] image = getImage(id);
			// A failed download returns null, so the row is not changed and no update is sent.
			if (image != null) {
				NannyDatabaseHelper nannyDbHelper = new NannyDatabaseHelper(this);
			    ContentValues row = new ContentValues();
			    row.put("image", image);
			    nannyDbHelper.updateRow(row, id);
			    MyService.updateUI("NannyFragment", this, MyMessageHandler.NANNY_RESP);
			}
		}
		else {
			Log.d("BelsarexServices", "ShareService");
			FileUpload fUpLoad = new FileUpload(this);
			String response = fUpLoad.doFileUpload(intent);
			MyService.updateUI("MainActivity", this, 800, response);
		}
	}

	/**
	 * Reads the whole response into memory in 8192-byte chunks. Any exception returns null, and a
	 * partial download is dropped because image is set only after the loop ends.
	 */
	private byte[] getImage(int id){
	    byte[] image = null;
	    InputStream is = null;
	    try{
	        URL url = new URL("http://www.nanny-app.example/images/nannies/"+id+".jpg");
	        URLConnection ucon = url.openConnection();
	        is = ucon.getInputStream();
	        BufferedInputStream bis = new BufferedInputStream(is, 128);
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        byte[] buffer = new byte[8192];
	        int bytesRead;
	        while ((bytesRead = bis.read(buffer)) != -1){
	            baos.write(buffer, 0, bytesRead);
	        }

	        image = baos.toByteArray();
			Log.d("BelsarexServices", "image obtained");

	    }catch(Exception e) {
	        e.printStackTrace();
	    } finally {
	        // Closing the raw stream also ends the buffered one; errors on close are ignored.
	        try { if (is != null) is.close(); } catch (Exception e) {}
	    }

	    return image;
	}

}
