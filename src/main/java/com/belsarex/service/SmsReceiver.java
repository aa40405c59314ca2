// The SMS receiver: hands incoming SMS and the sent / delivered reports of sent SMS to Sms.
package com.belsarex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Sms sms = new Sms(context);
		if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
			sms.smsReceived(intent);
		} else if (action.equals("belsarex.intent.action.SMS_SENT")) {
			sms.smsSent(intent, getResultCode());
		} else if (action.equals("belsarex.intent.action.SMS_DELIVERED")) {
			sms.smsDelivered(intent, getResultCode());
		}
	}
}
