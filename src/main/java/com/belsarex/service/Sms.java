/*
 * Sends and receives text messages and tracks their delivery status in the message table. Outgoing
 * text is split into parts, each with sent and delivered PendingIntents that carry the row's
 * auto_id as MsgNum. smsSent and smsDelivered later turn the broadcast result codes into a status
 * string and write it to that row through updateMessage. Incoming PDUs are joined per sender,
 * stored as new rows, counted on the badge, announced through Notifier and passed to MQTTService.
 */
package com.belsarex.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.SimpleArrayMap;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.ArrayList;

public class Sms {
	private Context context;
	private ClientDatabaseHelper clientDbHelper;
	private MessageDatabaseHelper messageDbHelper; 
	private Notifier notifier;
	private BadgeManager bManager;
	
	public Sms(Context context) {
		this.context = context;
		   clientDbHelper = new ClientDatabaseHelper(context);
		   messageDbHelper = new MessageDatabaseHelper(context);
		   notifier = new Notifier(context);
		   bManager = new BadgeManager(context);
	}
	
	/**
	 * Saves the recipient as a customer before sending, and passes the row's auto_id as the
	 * message number so the status callbacks can find the row again.
	 */
	public void sendSms(int auto_id){
		ContentValues row = messageDbHelper.getRow(auto_id);
		String hp = row.getAsString("recip");
		String message = row.getAsString("message");
		String name = row.getAsString("name");
		clientDbHelper.saveCustomer(name, hp);
		sendSms(hp, message, auto_id);
	}
		
	//---sends an SMS message to another device---
	public void sendSms(String number, String message, int msgnr)
	   {        
	           SmsManager smsManager = SmsManager.getDefault();
	           // Each message has its own block of 256 request codes, one per part (an SMS has at
	           // most 255 parts). For msgnr 5 with three parts the codes are 26880, 26881 and 26882.
	           int serialnum = (100 + msgnr) * 256;
		       // divideMessage splits text too long for one SMS, and each part gets its own sent
		       // and delivered intent at the same index.
		       ArrayList<String> parts =  smsManager.divideMessage(message);
		       int totalparts = parts.size();
		       Log.d("BelsarexServices", "sms parts = " + totalparts );
		       
		       ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(totalparts);
		       ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>(totalparts);
		       for (int i=0; i<totalparts; i++) {
			       PendingIntent sentPI = getPendingIntent(context,"belsarex.intent.action.SMS_SENT",serialnum + i, msgnr, i, totalparts);
			       sentIntents.add(sentPI);
			       PendingIntent deliveredPI = getPendingIntent(context,"belsarex.intent.action.SMS_DELIVERED",serialnum + i, msgnr, i, totalparts);
			       deliveredIntents.add(deliveredPI);
		       }   
	           smsManager.sendMultipartTextMessage(number, null, parts, sentIntents, deliveredIntents);
	         
	   }
	        
	// received sms
	@SuppressLint("NewApi")
	public void smsReceived(Intent intent) {
		// Collects bodies by sender, so the PDUs of one long message, which arrive together in
		// this bundle, are rejoined in their order.
		SimpleArrayMap<String, String> map = new SimpleArrayMap<String, String>();
	    
	    String format;
	    Bundle bundle = intent.getExtras(); //---get the SMS message passed in---
	    SmsMessage[] msgs = null;
	    String reply="",  msg_from_nr;
	    if (bundle != null)	     {
	    	try{ 
	    		Log.d("BelsarexServices","SmsReceiver: processing message");
	    		Object[] pdus = (Object[]) bundle.get("pdus");
	            msgs = new SmsMessage[pdus.length];
	            for (int i=0; i<msgs.length; i++){
	            	// From Android M the PDU format string from the bundle is passed to the
	            	// parser.
	            	if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ){
	            		format = bundle.getString("format");
	            		msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i], format);
	            	} else
	                   msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                    
	                msg_from_nr = msgs[i].getOriginatingAddress();
	                
	                // Senders that fail isNr are skipped and are never stored or notified.
	                if ( isNr(msg_from_nr)) {
	                	String msgBody = msgs[i].getMessageBody();
	                    if ( map.containsKey(msg_from_nr)){
	       	                reply = map.get(msg_from_nr) + msgBody;
	       	                map.put(msg_from_nr, reply);
	                    } else {
	                	    map.put(msg_from_nr,  msgBody);
	                    }
	                }
	            }
	            
	            for ( int i = 0; i < map.size(); i++){
	            	msg_from_nr =  map.keyAt(i);
	            	String msgBody = map.get(msg_from_nr);
                    String name = clientDbHelper.getName(msg_from_nr);
                    int urgency = Notifier.URGENCY_LOW;
                    // Senders with a valid name in the client table raise the alert to
                    // URGENCY_HIGH_15; others stay low.
                    if ( clientDbHelper.isValidName(name) )
            	       urgency = Notifier.URGENCY_HIGH_15;
                    ContentValues row = messageDbHelper.insertNewmessage("", msg_from_nr, null, name, msgBody, "SMS_RECEIVED",urgency);
                    int auto_id = row.getAsInteger("auto_id");
                    String messageid = row.getAsString("messageid");
                    bManager.incBadgeCount(1);
                    notifier.startNotification(urgency);
                    MQTTService.requestAction(context, MQTTMessageHandler.SMS_RECEIVED, auto_id);
                    MQTTService.updateUI("MessagesFragment", context, MQTTMessageHandler.NEW_MESSAGE, messageid);
                    Thread.sleep(10);
	            }
	           
	        } catch (Exception e)  {
	              // One exception ends the whole loop, so senders later in the map are not stored.
	              Log.e("BelsarexServices","SmsReceiver: " + e.getMessage());
	        }
	     }
	     Log.i("BelsarexServices","SmsReceiver: done");
	}

    /**
     * Accepts a sender only if it has at least six characters and none above '9'. For example,
     * "+12345678" passes because '+' sorts below the digits, while "Bank" is rejected.
     */
    private Boolean isNr(String nr){
    	if (nr.length() >= 6 ){
    		for (int i = 0; i < nr.length(); i++ ){
    			if ( nr.charAt(i) > '9' ) 
    				return false;
    		}
    		return true;
    	} else
    		return false;
    }
    
    private static PendingIntent getPendingIntent(Context context, String action, int serialnum, int msgnum, int partnr, int totalparts) {
        // Intent extras do not make PendingIntents distinct, so the separate request code per part
        // keeps one part's intent from replacing another's.
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("MsgNum", msgnum);
        // PartNr is 1-based, so of three parts the first carries 1 and the last carries 3.
        intent.putExtra("PartNr", partnr+1);
        intent.putExtra("TotalParts", totalparts);
        // FLAG_ONE_SHOT lets each intent fire only once.
        return PendingIntent.getBroadcast(context, serialnum, intent, PendingIntent.FLAG_ONE_SHOT);
    }
	   
	public void smsSent(Intent intent, int resultCode){
		// Result codes not listed here leave the status as "?".
		String status = "?";
        switch (resultCode)
       	{
               case Activity.RESULT_OK:
            	   status ="SMS_SENT";
                   break;
               case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            	   status ="GENERIC_FAILURE";
                   break;
               case SmsManager.RESULT_ERROR_RADIO_OFF:
            	   status ="RADIO_OFF";
                   break;
               case SmsManager.RESULT_ERROR_NULL_PDU:
            	   status ="NULL_PDU";
                   break;
               case SmsManager.RESULT_ERROR_NO_SERVICE:
            	   status ="NO_SERVICE";
                   break;
               default:
            	   break;
       	}
        Bundle bundle = intent.getExtras();
        for (String key : bundle.keySet()) {
        	Log.d("BelsarexServices","key [" + key + "]: " + bundle.get(key));
        }

        // MsgNum is the auto_id given at send time. Each part reports separately, so a three-part
        // message updates the row three times and keeps the status that arrives last.
        int auto_id = bundle.getInt("MsgNum");
        bundle.getInt("PartNr");
        bundle.getInt("TotalParts");

        updateMessage(auto_id, status);
	}

	public void smsDelivered(Intent intent, int resultCode){
		String status = "?";
        switch (resultCode)
       	{
               case Activity.RESULT_OK:
            	   status ="SMS_DELIVERED";
                   break;
               // A cancelled delivery records SMS_CANCELED, and any other code leaves "?".
               case Activity.RESULT_CANCELED:
            	   status ="SMS_CANCELED";
                   break;
               default:
                   break;
       	}
        Bundle bundle = intent.getExtras();
        for (String key : bundle.keySet()) {
        	Log.d("BelsarexServices","key [" + key + "]: " + bundle.get(key));
        }

        int auto_id = bundle.getInt("MsgNum");
        bundle.getInt("PartNr");
        bundle.getInt("TotalParts");

        updateMessage(auto_id, status);
	}

    private void updateMessage(int auto_id, String status ){
        ContentValues updrow = new ContentValues();
        updrow.put("status", status);
        // The id is an int, so it goes straight into the where clause without quoting.
        int result = messageDbHelper.updateRow(updrow,"auto_id = " + auto_id);
        // MQTT and the UI are told only when a row actually changed, so an unknown auto_id updates
        // nothing and sends nothing.
        if ( result > 0 ) {
            String messageid = messageDbHelper.getRow(auto_id).getAsString("messageid");
            MQTTService.requestAction(context, MQTTMessageHandler.UPDATE_STATUS, auto_id);
            MQTTService.updateUI("MessagesFragment", context, MQTTMessageHandler.UPDATE_STATUS, messageid);
        }
    }
}
