/*
 * Receives incoming SMS broadcasts, turns each PDU into an SmsMessage and hands each message with
 * a non-empty body to an SmsFilter. Messages that arrive while no filter is set are queued, then
 * replayed in arrival order once setListener gets a non-null filter.
 */
package mp.lib.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.LinkedList;
import java.util.Queue;

import payment.lib.Logger;

public class SmsBroadcastReceiver extends BroadcastReceiver {
	public interface SmsFilter {
		boolean accept(SmsMessage msg);
	}

	private Queue<SmsMessage> pendingMessages = new LinkedList<SmsMessage>();
	private SmsFilter listener = null;

	@Override
	public void onReceive(Context context, Intent intent) {
        // A broadcast with any other action is logged and dropped.
        if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
            Logger.debug.warn("SmsBroadcastReceiver.onReceive : invalid broadcast " + intent.getAction());
            return;
        }
        // A missing extras bundle or pdus entry, or an unreadable PDU, throws inside this block
        // and is only logged; messages already passed on earlier in the loop stay passed on.
        try {
        	Object[] pdus = (Object[]) intent.getExtras().get("pdus");
        	for (Object pdu : pdus) {
        		SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdu);
        		if (TextUtils.isEmpty(msg.getMessageBody())) {
        			continue;
        		}
        		if (listener != null) {
        			if (listener.accept(msg)) {
        				markHandled(pdus.length);
        			}
        		} else {
        			// kept until a listener is set
        			pendingMessages.add(msg);
        		}
        		
        	}
        } catch (Exception t) {
        	Logger.logException(t);
        }
	}

	private void markHandled(int count) {
		
	}

	public void setListener(SmsFilter listener) {
		this.listener = listener;
		if (listener != null) {
			// The queue is drained fully, and the results of accept for replayed messages are
			// ignored.
			while (!pendingMessages.isEmpty()) {
				listener.accept(pendingMessages.poll());
			}
		}
	}

}
