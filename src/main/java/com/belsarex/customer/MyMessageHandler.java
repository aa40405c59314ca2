/*
 * Adds this app's message types to MQTT message handling. Incoming content is routed by a
 * substring match on the type to name-error, name-response and nanny-response handlers. These
 * update preferences or the local nanny table and notify fragments through UI broadcasts.
 * createMessage defers to the base class first and builds LOCATION_RESP, NANNY_REQ, NAME_REQ and
 * ACK messages only when the base returns null.
 */
package com.belsarex.customer;

import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;

import com.belsarex.service.MQTTMessageHandler;
import com.belsarex.service.MQTTService;
import com.belsarex.service.NannyDatabaseHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMessageHandler extends MQTTMessageHandler {

	/**
	 * Action codes used with MyService and updateUI; LOCATION_RESP is also the UI code
	 * MainActivity shows as the sent popup.
	 */
	public static final int LOCATION_RESP = 127;
	public static final int NAME_ERROR = 130;
	public static final int NAME_REQ = 131;
	public static final int NAME_RESP = 132;
	public static final int NANNY_REQ = 133;
	public static final int NANNY_RESP = 134;
	public static final int ACK = 135;

	/**
	 * Values for the "ack" field of an ACK message; ACK_LNANNY acknowledges each stored nanny row.
	 */
	public static final int ACK_HOURSHEET = 200;
	public static final int ACK_LOCATIONINFO = 201;
	public static final int ACK_LNANNY = 202;

	/**
	 * Field initialisers run after the super constructor, so context here is whatever
	 * MQTTMessageHandler set during construction.
	 */
	private NannyDatabaseHelper nannyDbHelper = new NannyDatabaseHelper(context);

	public MyMessageHandler(MQTTService service) {
		super(service);
	}

	/**
	 * The checks use contains, not equals, in this order, so a type holding several names goes to
	 * the first match; unknown types are ignored.
	 */
	@Override
	public void processContent(String mtype, String clientid, String content) {
		Log.d("BelsarexServices", "processContent");
		if (mtype.contains("ERROR_NAME")) {
			errorName(content);
		} else if (mtype.contains("NAME_RESP")) {
			nameResp(content);
		} else if (mtype.contains("NANNY_RESP")) {
			nannyResp(content);
		}
	}

	/**
	 * Expects JSON with an "error" string and forwards it to RegisterFragment as NAME_ERROR; parse
	 * errors are printed and dropped.
	 */
	private void errorName(String content) {
		Log.i("BelsarexServices", "MyMessageHandler errorName");
		try {
			JSONObject jObj = new JSONObject(content);
			String error = jObj.getString("error");
			MyService.updateUI("RegisterFragment", context, NAME_ERROR,
					error);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The server-issued token is committed before RegisterFragment is told the accepted name, so
	 * it is already in preferences when the fragment reacts.
	 */
	public void nameResp(String content) {
		try {
			JSONObject jObj = new JSONObject(content);
			String name = jObj.getString("name");
			String token = jObj.getString("token");
			sharedPreferences.edit()
					.putString(MyGlobals.TOKEN, token).commit();
			MQTTService.updateUI("RegisterFragment", context,
					NAME_RESP, name);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces stored rows per token: the first row seen for a token deletes all existing rows
	 * with that token, and later rows in the same batch are only inserted, so 3 rows for token t
	 * leave exactly those 3. Each row is acked with ACK_LNANNY, and rows with hasimage 1 start
	 * ShareService with their id.
	 */
	private void nannyResp(final String content) {
		
		// An exception partway through the array stops the loop, but rows already inserted and
		// acked stay.
		try {
			JSONArray jArr = new JSONArray(content);
			if (jArr.length() != 0) {
				ArrayList<String> tokens = new ArrayList<String>();
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject jObj = jArr.getJSONObject(i);
					ContentValues row = nannyDbHelper.getValuesRow(jObj);
					String token = row.getAsString("token");
					if (!tokens.contains(token)) {
						// the token is matched literally: LIKE wildcards and quotes are escaped
						String tokenPattern = String.valueOf(token)
								.replace("\\", "\\\\").replace("%", "\\%")
								.replace("_", "\\_").replace("'", "''");
						nannyDbHelper.deleteRow("token LIKE '" + tokenPattern
								+ "' ESCAPE '\\'");
						tokens.add(token);
					}
					nannyDbHelper.insertRow(row);

					MyService.requestAction(context, ACK, ACK_LNANNY, token);

					Integer id = row.getAsInteger("id");
					if (id != null) {
						if (row.getAsInteger("hasimage") == 1) {
							Intent service = new Intent(context,
									ShareService.class);
							service.putExtra("imgid", id);
							context.startService(service);
						}
					}
				}
				// After the batch, the nanny page is refreshed, the active token is recomputed
				// from the new rows, and a connections request is sent.
				if (jArr.length() > 0) {
					MyService.updateUI("NannyFragment",
							context, NANNY_RESP);
					MyGlobals.checkActiveToken(context);
					MyService.requestAction(context, MyService.CONNECTIONS_REQ);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns {payload, topic}. The base class gets the first chance and its non-null result wins.
	 * Here every type uses the netinfo topic except NAME_REQ, which leaves message[1] null.
	 * Unknown actions and JSON failures return null.
	 */
	@Override
	public String[] createMessage(int mqttAction, Integer id, String var) {
		String[] message = super.createMessage(mqttAction, id, var);

		if (message == null) {

			message = new String[2];
			String mtype = null;
			JSONObject jObj = new JSONObject();
			try {
				switch (mqttAction) {
				case LOCATION_RESP:
					mtype = "LOCATION_RESP";
					message[0] = packMessage(mtype, var);
					message[1] = "belsarex_services/netinfo";
					break;
				case NANNY_REQ:
					jObj.put("clientid",
							sharedPreferences.getString("MQTT_CLIENTID", ""));
					jObj.put("token",
							sharedPreferences.getString(MyGlobals.TOKEN, ""));
					mtype = "NANNY_REQ";
					message[0] = packMessage(mtype, jObj);
					message[1] = "belsarex_services/netinfo";
					break;
				case NAME_REQ:
					jObj.put("name", var);
					jObj.put("clientid",
							sharedPreferences.getString("MQTT_CLIENTID", ""));
					mtype = "NAME_REQ";
					message[0] = packMessage(mtype, jObj);
					break;
				case ACK:
					jObj.put("nanny",
							sharedPreferences.getString("DEVICE_NAME", ""));
					jObj.put("token", var);
					// For ACK, id carries the ack kind, such as ACK_LNANNY, and var carries the
					// token.
					jObj.put("ack", id);
					mtype = "ACK";
					message[0] = packMessage(mtype, jObj);
					message[1] = "belsarex_services/netinfo";
					break;
				}
				if (mtype != null) {
					Log.i("BelsarexServices","Create message " + mtype);
					return message;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		} else {
			return message;
		}
	}
}
