package com.belsarex.customer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the image of a SEND intent to the nanny web server as multipart/form-data.
 */
public class FileUpload {
	public static final String UPLOAD_URL = "http://www.nanny-app.example/upload";
	private static final String CRLF = "\r\n";
	private final Context context;

	public FileUpload(Context context) {
		this.context = context;
	}

	/**
	 * Returns the server's answer, or a failure text.
	 */
	public String doFileUpload(Intent intent) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		String boundary = "belsarex" + System.currentTimeMillis();
		try {
			Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			InputStream in = context.getContentResolver().openInputStream(uri);
			HttpURLConnection conn = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			for (String field : new String[] { "MQTT_CLIENTID", MyGlobals.TOKEN }) {
				out.writeBytes("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + field + "\""
						+ CRLF + CRLF + sharedPreferences.getString(field, "") + CRLF);
			}
			out.writeBytes("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"uploadedfile\"; filename=\""
					+ uri.getLastPathSegment() + "\"" + CRLF + "Content-Type: " + intent.getType() + CRLF + CRLF);
			copy(in, out);
			in.close();
			out.writeBytes(CRLF + "--" + boundary + "--" + CRLF);
			out.close();

			int code = conn.getResponseCode();
			InputStream answer = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			if (answer != null) copy(answer, text);
			conn.disconnect();
			Log.d("BelsarexServices", "upload answer " + code);
			return text.toString("UTF-8").trim();
		} catch (Exception e) {
			Log.e("BelsarexServices", "upload: " + e);
			return "Upload failed: " + e.getMessage();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
