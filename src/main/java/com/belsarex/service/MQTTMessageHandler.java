/*
 * Decodes JSON envelopes that arrive over MQTT and builds outgoing ones. processMessage unpacks an
 * envelope into client id, type and content. It drops envelopes that carry this device's own id,
 * then hands the content to a handler chosen by type. The handlers write to the message, client
 * and connection databases and to shared preferences, and ask MQTTService for follow-up actions or
 * screen updates. createMessage goes the other way: it builds a content object from preferences or
 * a stored message row and wraps it with packMessage. All paths share the "MyPrefs" store, above
 * all MQTT_CLIENTID, which register writes and which both the self-filter and every outgoing
 * envelope read.
 */
package com.belsarex.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MQTTMessageHandler {
	/**
	 * Action codes for createMessage and MQTTService requests. The switch in createMessage mixes
	 * them with MQTTService constants as case labels, so no two of them may share a value or the
	 * switch will not compile.
	 */
	public static final int SMS_RECEIVED = 100;
	public static final int NEW_MESSAGE = 101;
	public static final int UPDATE_MESSAGE = 102;
	public static final int ACK_MESSAGE = 103;
	public static final int UPDATE_VIEW = 104;
	public static final int UPDATE_STATUS = 105;
	public static final int UPDATE_NAME = 106;
	public static final int UPDATE_APP = 107;
	public static final int CONNECTION_STATUS = 108;
	public static final int MESSAGE_REQ = 109;
	public static final int CONNECTIONS_RESP = 110;
	public static final int SEND_GCM_TOKEN = 111;
	/**
	 * Private "MyPrefs" store holding the device identity, registration flags and connection state
	 * used by both incoming and outgoing paths.
	 */
	public SharedPreferences sharedPreferences;
	public Context context;
	public Notifier notifier;
	public ConnectionDatabaseHelper connectionDbHelper;
	private BadgeManager bManager;
	private ClientDatabaseHelper clientDbHelper;
	private MessageDatabaseHelper messageDbHelper;
	/**
	 * Target name passed to MQTTService.updateUI so message-list updates reach the messages
	 * screen.
	 */
	private String messagesFragment = "MessagesFragment";

	/**
	 * The service serves as the Context, and each helper below is a new instance bound to it.
	 */
	public MQTTMessageHandler(MQTTService mqttService) {
		context = mqttService;
		sharedPreferences = context
				.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		connectionDbHelper = new ConnectionDatabaseHelper(context);
		messageDbHelper = new MessageDatabaseHelper(context);
		clientDbHelper = new ClientDatabaseHelper(context);
		bManager = new BadgeManager(context);
		notifier = new Notifier(context);
	}

	public void processMessage(String message) {
		Log.d("BelsarexServices", "processMessage");

		// Check the clientid in the message
		String values[] = unpackMessage(message);
		// If unpacking failed part way, the fields after the failure stay as empty strings rather
		// than null.
		String clientid = values[0];
		String mtype = values[1];
		String content = values[2];
		try {
			// The own-id test uses substring containment, not equality, so a sender id that merely
			// contains our id is also ignored.
			if (clientid.contains(sharedPreferences.getString("MQTT_CLIENTID",
					""))) {
				// From me, quick return
				Log.i("BelsarexServices", "Was from me, ignored");
			} else {
				if (content != null) {
					// LAST_ACTION is stamped before dispatch, so every non-self envelope counts as
					// activity, even one of an unknown type or one whose handler then fails.
					sharedPreferences.edit()
							.putLong("LAST_ACTION", System.currentTimeMillis())
							.commit();

					// Assume this is intended for us
					if (mtype.contains("REGISTER_RESP")) {
						// Types are matched by substring and the first match wins, so for example
						// "X_NEW_MESSAGE" still reaches newMessage; CONNECTIONS_RESP is tested
						// before CONNECTION_STATUS.
						register(content);
					} else if (mtype.contains("NEW_MESSAGE")) {
						newMessage(content);
					} else if (mtype.contains("UPDATE_MESSAGE")) {
						updateMessage(content);
					} else if (mtype.contains("NEW_CUSTOMER")) {
						newCustomer(content);
					} else if (mtype.contains("ACK_MESSAGE")) {
						ackMessage(content);
					} else if (mtype.contains("CONNECTIONS_RESP")) {
						connectionsResp(content);
					} else if (mtype.contains("CONNECTION_STATUS")) {
						updateConnection(content);
					} else if (mtype.contains("APP_BLOCKED")) {
						appBlocked();
					} else {
						// Any type not matched above falls through to processContent.
						processContent(mtype, clientid, content);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empty here; being public and non-final, a subclass can override it to handle further message
	 * types.
	 */
	public void processContent(String mtype, String clientid, String content) {

	}

	/**
	 * Expects content with "name" and "clientid" and an optional "phone". Both required keys are
	 * read before anything is committed, so if either is missing getString throws and no
	 * preference changes.
	 */
	public void register(String content) {
		try {
			JSONObject jObj = new JSONObject(content);
			String devicename = jObj.getString("name");
			String clientid = jObj.getString("clientid");
			sharedPreferences.edit().putString("DEVICE_NAME", devicename)
					.commit();
			sharedPreferences.edit().putString("MQTT_CLIENTID", clientid)
					.commit();

			if (jObj.has("phone")) {
				String phone = jObj.getString("phone");
				sharedPreferences.edit().putString("PHONE_NUMBER", phone)
						.commit();
			}

			// Set the registered flag
			sharedPreferences.edit().putBoolean("REGISTERED", true).commit();

			// Registration state is fully committed before the service is asked to carry on with
			// REGISTER_RESP.
			MQTTService.requestAction(context, MQTTService.REGISTER_RESP);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores an incoming message once per messageid, adjusts its status, triggers an ack, SMS send
	 * or connection refresh, then notifies, bumps the badge and refreshes the list.
	 */
	public void newMessage(String content) {
		Log.i("BelsarexServices", "Storing message");
		// Save it to the database
		try {
			ContentValues row = messageDbHelper.getValuesRow(content);
			Set<String> set = row.keySet();
			Iterator<String> iter = set.iterator();
			// A single null value in the parsed row discards the whole message without logging or
			// storing it.
			while (iter.hasNext()) {
				String key = iter.next();
				// Discard messages with a missing value
				if (row.get(key) == null) {
					return;
				}
			}
			String status = row.getAsString("status");
			String messageid = row.getAsString("messageid");
			String recip = row.getAsString("recip");
			// If "urgency" is absent, getAsInteger returns null and unboxing throws; the catch
			// below then drops the message.
			int urgency = row.getAsInteger("urgency");

			// Duplicates are detected by messageid, so a resent message neither reinserts nor
			// notifies again.
			if (messageDbHelper.rowExists(messageid) == false) {
				if (status.contains("MESSAGE_PENDING")) {
					// A pending message counts as received here when its recip contains our client
					// id or contains "office". For example, a MESSAGE_PENDING row for an office
					// recip is stored as MESSAGE_RECEIVED.
					if (recip.contains(sharedPreferences.getString(
							"MQTT_CLIENTID", "")) || recip.contains("office")) {
						// Received the MESSAGE_PENDING, change to
						// MESSAGE_RECEIVED
						status = "MESSAGE_RECEIVED";
						row.put("status", status);
						Log.i("BelsarexServices", "status: " + status);
					}
				}

				// Save it to the messages database
				int auto_id = messageDbHelper.insertRow(row);

				if (status.contains("MESSAGE_RECEIVED")) {
					// The ack is requested with the new row's auto id; createMessage later reads
					// messageid and orig from that row.
					MQTTService.requestAction(context, ACK_MESSAGE, auto_id);

					// Check we have the orig as a connection
					String orig = row.getAsString("orig");
					// A sender missing from the connection table triggers a full connections
					// request instead of a local insert.
					if (!connectionDbHelper.rowExists(orig)) {
						// Request the connections we follow
						MQTTService.requestAction(context, MQTTService.CONNECTIONS_REQ);
					}
				} else if (status.contains("SMS_PENDING")) {
					// Send the SMS
					MQTTService.requestAction(context, MQTTService.SEND_SMS, auto_id);
				}
				
				// Display the notification
				if(context.getPackageName().contains("office")) {
					// Start the notification with the urgency
					notifier.startNotification(urgency);
					
					// Reset the watchdog pause flag if the urgency > 0
					if (urgency > 0) {
						// Only an urgent message on an office package clears WATCHDOG_PAUSE;
						// urgency 0 leaves the flag unchanged.
						sharedPreferences.edit()
								.putBoolean("WATCHDOG_PAUSE", false).commit();
					}
				} else {
					// Assume this is the driver, no urgency
					notifier.startNotification(0);
				}
				
				// Increment the badge count
				bManager.incBadgeCount(1);

				// The UI is told the messageid, not the local auto id.
				MQTTService.updateUI(messagesFragment, context, NEW_MESSAGE, messageid);
			} else {
				Log.w("BelsarexServices", "duplicate message, discarded");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The row is read again so the SMS is sent only while its status still contains SMS_PENDING.
	 */
	public void sendSms(int auto_id) {
		ContentValues row = messageDbHelper.getRow(auto_id);
		String status = row.getAsString("status");
		if (status.contains("SMS_PENDING")) {
			Sms sms = new Sms(context);
			sms.sendSms(auto_id);
		}
	}

	/**
	 * Applies a partial update keyed by messageid, then picks one UI action. Later checks
	 * overwrite earlier ones, so status beats name and name beats urgency. For example, an update
	 * holding urgency and status yields UPDATE_STATUS; one holding none of the three yields 0.
	 */
	private void updateMessage(String content) {
		Log.i("BelsarexServices", "Storing update");
		// Save it to the database
		try {
			ContentValues row = messageDbHelper.getValuesRow(content);
			String messageid = row.getAsString("messageid");
			// messageid is removed so that only the remaining keys become columns in the update;
			// it stays in the where clause.
			row.remove("messageid");

			messageDbHelper.updateRow(row, "messageid = '" + escapeSql(messageid) + "'");

			int action = 0;
			if (row.containsKey("name")) {
				// Save the name
				String name = row.getAsString("name");
				String orig = row.getAsString("orig");
				// The customer is saved against the update's orig value, which is null if the
				// update carries no "orig".
				clientDbHelper.saveCustomer(name, orig);
			}
			if (row.containsKey("urgency")) {
				// Reset the notification but only for the office app
				int urgency = row.getAsInteger("urgency");
				// Urgency changes renotify only on an office package and only when above 0; the
				// watchdog pause is cleared first.
				if(context.getPackageName().contains("office")) {
					if (urgency > 0) {
						sharedPreferences.edit()
						.putBoolean("WATCHDOG_PAUSE", false).commit();
						notifier.startNotification(urgency);
					}
				}
				action = UPDATE_VIEW;
			}
			if (row.containsKey("name")) {
				action = UPDATE_NAME;
			}
			if (row.containsKey("status")) {
				action = UPDATE_STATUS;
			}
			MQTTService.updateUI(messagesFragment, context, action,
					messageid);
		} catch (Exception e) {
			Log.e("BelsarexServices", e.getMessage());
		}
	}

	/**
	 * Saves the customer from the parsed row, pairing its "name" with its "hp" value.
	 */
	private void newCustomer(String content) {
		Log.i("BelsarexServices", "Storing customer");
		// Save it to the database
		try {
			ContentValues row = clientDbHelper.getValuesRow(content);
			String hp = row.getAsString("hp");
			String name = row.getAsString("name");
			clientDbHelper.saveCustomer(name, hp);

			Log.i("BelsarexServices", name + ": " + hp);
		} catch (Exception e) {
			Log.e("BelsarexServices", e.getMessage());
		}
	}

	private void updateConnection(String content) {
		Log.i("BelsarexServices", "Storing connection message");
		try {
			JSONObject jObj = new JSONObject(content);
			String clientid = jObj.getString("clientid");
			String status = jObj.getString("status");
			int alive = 0;
			if (status.contains("alive")) {
				alive = 1;
			}
			// An unknown clientid is not inserted; the full connection list is requested instead.
			if (connectionDbHelper.rowExists(clientid)) {
				connectionDbHelper.setAlive(clientid, alive);
			} else {
				// We do not have this connection so request it
				MQTTService.requestAction(context, MQTTService.CONNECTIONS_REQ);
			}
		} catch (Exception e) {
			Log.e("BelsarexServices", e.getMessage());
		}
	}

	/**
	 * Applies an acknowledgement only to a row that is still MESSAGE_PENDING, so a late or
	 * repeated ack cannot overwrite a later status.
	 */
	private void ackMessage(String content) {
		Log.i("BelsarexServices", "Storing ACK");
		// Save it to the database
		try {
			ContentValues row = messageDbHelper.getValuesRow(content);
			String messageid = row.getAsString("messageid");
			row.remove("messageid");
			// LIKE without wildcards matches the literal status; updateRow's return value is taken
			// as the number of changed rows.
			int result = messageDbHelper.updateRow(row, "messageid = '"
					+ escapeSql(messageid) + "' AND status LIKE 'MESSAGE_PENDING'");

			// Only update the UI if a pending message was updated
			if (result > 0) {
				// Nothing is redrawn when the ack matched no pending row.
				MQTTService.updateUI(messagesFragment, context, UPDATE_STATUS, messageid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Escapes single quotes for use inside a quoted SQL literal
	private static String escapeSql(String value) {
		// For example, O'Neil becomes O''Neil. A null messageid stays null, and the concatenation
		// then yields the literal text 'null'.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Replaces the connection table with the array in content.
	 */
	private void connectionsResp(String content) {
		try {
			// Delete all the current connections
			connectionDbHelper.deleteRow("1");

			// Get a JSON array out
			JSONArray jArr = new JSONArray(content);
			// The table is cleared before parsing, so content that is not a JSON array, or an
			// element that fails, leaves the table empty or partly filled.
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = jArr.getJSONObject(i);
				ContentValues row = connectionDbHelper.getValuesRow(jObj);
				connectionDbHelper.insertRow(row);
			}
		} catch (Exception e) {
			Log.e("BelsarexServices", e.getMessage());
		}
	}

	/**
	 * Marks the app blocked and clears REGISTERED so registration runs again, then wakes the
	 * service with a NONE action.
	 */
	private void appBlocked() {
		// May have become blocked since the registered flag was set...
		sharedPreferences.edit().putBoolean("APP_BLOCKED", true).commit();
		// Set the registered flag to process registration again
		sharedPreferences.edit().putBoolean("REGISTERED", false).commit();
		MQTTService.requestAction(context, MQTTService.NONE);
	}

	/**
	 * Returns a pair: the packed envelope, then the publish topic. The topic stays null for
	 * REGISTER_REQ, UPDATE_VIEW, UPDATE_STATUS and non-pending NEW_MESSAGE. The message-row cases
	 * need auto_id; a null row throws inside the try, and the method returns null, as it does for
	 * an unknown type.
	 */
	public String[] createMessage(int type, Integer auto_id, String value) {
		String[] message = new String[2];
		String mtype = null;
		JSONObject jObj = new JSONObject();
		ContentValues row = null;

		if(auto_id != null) {
			row = messageDbHelper.getRow(auto_id);
		}
		
		try {
			// Handle NEW_MESSAGE and SMS_RECEIVED in the same way
			// only difference is type
			if (type == SMS_RECEIVED) {
				// SMS_RECEIVED differs only by its code, so it is folded into NEW_MESSAGE before
				// the switch.
				type = NEW_MESSAGE;
			}
			
			switch (type) {
			case MESSAGE_REQ:
				// Add the fields required
				jObj.put("name", sharedPreferences.getString("DEVICE_NAME", ""));
				jObj.put("clientid",
						sharedPreferences.getString("MQTT_CLIENTID", ""));
				jObj.put("package", context.getPackageName());

				// Add the necessary message type
				mtype = "MESSAGE_REQ";

				message[1] = "belsarex_services/netinfo";
				break;
			case CONNECTION_STATUS:
				// Add the fields required
				jObj.put("name", sharedPreferences.getString("DEVICE_NAME", ""));
				jObj.put("clientid",
						sharedPreferences.getString("MQTT_CLIENTID", ""));
				jObj.put("token", sharedPreferences.getString("TOKEN", ""));
				jObj.put("package", context.getPackageName());
				// An explicit status wins; otherwise the stored MQTT_CONNECTED flag chooses the
				// alive or dead text.
				if (value != null) {
					jObj.put("status", value);
				} else if (sharedPreferences.getBoolean("MQTT_CONNECTED", false)) {
					jObj.put("status", "I am alive");
				} else {
					jObj.put("status", "I am dead");
				}

				// Add the necessary message type
				mtype = "CONNECTION_STATUS";

				message[1] = "belsarex_services/netinfo";
				break;
			case NEW_MESSAGE:
				String recip = row.getAsString("recip");
				String status = row.getAsString("status");
				int urgency = row.getAsInteger("urgency");

				// Pending messages go directly to the recipient device
				if (status.contains("MESSAGE_PENDING")) {
					// Pending messages are published to the recipient's device topic. A recip
					// containing "office" is sent with urgency 1 whatever the stored urgency, for
					// example 0 becomes 1.
					message[1] = "belsarex_services/device/" + recip;
					if (recip.contains("office")) {
						// If on the Office it must be an office message.
						urgency = 1;
					}
				}
				jObj.put("fromname", row.getAsString("fromname"));
				jObj.put("orig", row.getAsString("orig"));
				jObj.put("recip", recip);
				jObj.put("name", row.getAsString("name"));
				jObj.put("message", row.getAsString("message"));
				jObj.put("status", status);
				jObj.put("urgency", urgency);
				jObj.put("ts", row.getAsString("ts"));
				jObj.put("messageid", row.getAsString("messageid"));

				// Add the necessary message type
				mtype = "NEW_MESSAGE";
				break;
			case UPDATE_VIEW:
				// UPDATE_VIEW and UPDATE_STATUS both go out as UPDATE_MESSAGE and differ only in
				// which field accompanies the messageid.
				jObj.put("urgency", row.getAsInteger("urgency"));
				jObj.put("messageid", row.getAsString("messageid"));

				// Add additional message parts dependent on the message type
				mtype = "UPDATE_MESSAGE";
				break;
			case UPDATE_STATUS:
				jObj.put("status", row.getAsString("status"));
				jObj.put("messageid", row.getAsString("messageid"));

				// Add additional message parts dependent on the message type
				mtype = "UPDATE_MESSAGE";
				break;
			case ACK_MESSAGE:
				// The ack is addressed to the original sender's device topic taken from the stored
				// row.
				jObj.put("status", "DELIVERED");
				jObj.put("messageid", row.getAsString("messageid"));

				// Add additional message parts dependent on the message type
				mtype = "ACK_MESSAGE";

				message[1] = "belsarex_services/device/"
						+ row.getAsString("orig");
				break;
			case UPDATE_APP:
				// Add the fields required
				jObj.put("clientid",
						sharedPreferences.getString("MQTT_CLIENTID", ""));
				jObj.put("package", context.getPackageName());
				jObj.put("androidid", Globals.getAndroidId(context));
				jObj.put("version", Globals.getAppVersion(context));

				// Add the necessary message type
				mtype = "UPDATE_APP";

				message[1] = "belsarex_services/netinfo";
				break;
			case MQTTService.CONNECTIONS_REQ:
				// Add the fields required
				jObj.put("package", context.getPackageName());
				jObj.put("name", sharedPreferences.getString("DEVICE_NAME", ""));
				jObj.put("clientid",
						sharedPreferences.getString("MQTT_CLIENTID", ""));
				jObj.put("token", sharedPreferences.getString("TOKEN", ""));

				// Add the necessary message type
				mtype = "CONNECTIONS_REQ";

				message[1] = "belsarex_services/netinfo";
				break;
			case MQTTService.PENDING_REQ:
				// Add the fields required
				jObj.put("clientid",
						sharedPreferences.getString("MQTT_CLIENTID", ""));
				jObj.put("package", context.getPackageName());

				// Add the necessary message type
				mtype = "PENDING_REQ";

				message[1] = "belsarex_services/netinfo";
				break;
			case SEND_GCM_TOKEN:
				// Add the fields required
				jObj.put("token", value);
				jObj.put("androidid", Globals.getAndroidId(context));

				// Add the necessary message type
				mtype = "GCM_TOKEN";

				message[1] = "belsarex_services/netinfo";
				break;
			case MQTTService.REGISTER_REQ:
				// Add the fields required
				jObj.put("name", value);
				jObj.put("clientid",
						sharedPreferences.getString("MQTT_CLIENTID", ""));
				jObj.put("token", sharedPreferences.getString("TOKEN", ""));
				jObj.put("package", context.getPackageName());
				jObj.put("androidid", Globals.getAndroidId(context));
				jObj.put("brand", Build.MANUFACTURER);
				jObj.put("model", Build.MODEL);
				jObj.put("sdkint", Build.VERSION.SDK_INT);
				jObj.put("version", Globals.getAppVersion(context));

				mtype = "REGISTER_REQ";

				// No topic set
				break;
			default:
				break;
			}

			// mtype stays null only in the default branch, so unknown types return null.
			if (mtype != null) {
				message[0] = packMessage(mtype, jObj);
				Log.i("BelsarexServices", "Create message " + mtype);
				return message;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String createConStatMessage(String status) {
		// CONNECTION_STATUS reads no message row, so a null auto_id is allowed; the result's first
		// element is the envelope.
		return createMessage(CONNECTION_STATUS,null,status)[0];
	}

	/**
	 * Keys are read in order clientid, mtype, content. For example, a missing "mtype" leaves the
	 * result as {id, "", ""}.
	 */
	private String[] unpackMessage(String message) {
		// unpack and return the components
		Log.i("BelsarexServices", "Unpack: " + message);
		String[] ret = { "", "", "" };
		try {
			JSONObject obj = new JSONObject(message);
			ret[0] = obj.getString("clientid");
			Log.d("BelsarexServices", "Value: " + ret[0]);
			ret[1] = obj.getString("mtype");
			Log.d("BelsarexServices", "Value: " + ret[1]);
			ret[2] = obj.getString("content");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Wraps content in the identity envelope from getJSONObject. On failure the method returns an
	 * empty string rather than null.
	 */
	public String packMessage(String mtype, JSONObject content) {
		JSONObject jObj = getJSONObject();
		String s = "";
		try {
			jObj.put("mtype", mtype);
			jObj.put("content", content);
			s = jObj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	public String packMessage(String mtype, JSONArray content) {
		JSONObject jObj = getJSONObject();
		String s = "";
		try {
			jObj.put("mtype", mtype);
			jObj.put("content", content);
			Log.d("BelsarexServices", "packed: " + jObj);
			s = jObj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	public String packMessage(String mtype, String content) {
		// Converting string to JSON object
		JSONObject jObj = getJSONObject();
		String s = "";
		try {
			jObj.put("mtype", mtype);
			// The string content must parse as a JSON object; otherwise the exception is caught
			// and "" is returned.
			jObj.put("content", new JSONObject(content));
			Log.d("BelsarexServices", "packed: " + jObj);
			s = jObj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * Builds the identity fields that head every outgoing envelope: client id, package, Android
	 * id, timestamp and app version.
	 */
	private JSONObject getJSONObject() {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("clientid",
					sharedPreferences.getString("MQTT_CLIENTID", ""));
			jObj.put("package", context.getPackageName());
			jObj.put("androidid", Globals.getAndroidId(context));
			jObj.put("time", DatabaseHelper.getTimeStamp());
			jObj.put("version", Globals.getAppVersion(context));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jObj;
	}

	public boolean hasMessages() {
		// Loads every message row only to test whether any exist.
		List<ContentValues> rows = messageDbHelper.getRows(null, null);
		if(rows.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean hasConnections() {
		// As with hasMessages, the whole connection table is loaded just to test whether it is
		// empty.
		List<ContentValues> rows = connectionDbHelper.getRows(null, null);
		if(rows.size() > 0) {
			return true;
		} else {
			return false;
		}	
	}
}
