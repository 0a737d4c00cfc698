/*
 * Receives the sent-status broadcast for an outgoing SMS, which is identified by a message id
 * extra. The result code is logged. On any code other than RESULT_OK, the pending payment with
 * that id is set to billing status 3, saved if it was already persisted, and the processor's timer
 * is cancelled.
 */
package mp.lib.model;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import java.util.Iterator;

import payment.lib.Logger;

class SmsSentReceiver extends BroadcastReceiver {

    final SmsMessageProcessor processor;
    
    SmsSentReceiver(SmsMessageProcessor processor) {
        super();
        this.processor = processor;
    }

    public void onReceive(Context context, Intent intent) {
        
        long messageId = intent.getLongExtra("com.fortumo.android.extra.MESSAGE_ID", -1L);
        
        // Broadcasts without the message id extra default to -1 and are ignored.
        if(messageId == -1L) {
            return;
        }
        
        int resCode = this.getResultCode();
        
        // This switch only logs; result codes not listed pass silently but still count as a
        // failure below.
        switch(resCode) {
            case Activity.RESULT_OK:
                Logger.info("SMS sent");
                break;
            
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                Logger.warn("SMS not sent - generic failure");
                break;
            
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                Logger.warn("SMS not sent - radio off");
                break;
            
            case SmsManager.RESULT_ERROR_NULL_PDU:
                Logger.warn("SMS not sent - null pdu");
                break;
            
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                Logger.warn("SMS not sent - no service");
                break;
            
            default:
                break;
        }
        
        boolean failed = false;
        
        // means failed
        if(resCode != Activity.RESULT_OK) {
            
            // The whole search runs while holding the pending list's lock.
            synchronized(BasePaymentProcessor.pendingPayments) {
                
                Iterator it = BasePaymentProcessor.pendingPayments.iterator();
                while(it.hasNext()) {
                    
                    PaymentMessage p = (PaymentMessage)it.next();
                    if(p.getMessageId() != messageId) {
                        continue;
                    }
                    
                    synchronized(p) {
                        p.setBillingStatus(3);
                        if(p.isPersisted()) {
                            if(!p.save(processor.database)) {
                                Logger.warn("Could not persist failed payment");
                            }
                        }
                    }
                    
                    failed = true;
                    // Only the first payment with a matching id is updated.
                    break;
                }
            }
            // The timer is cancelled only when a pending payment matched; a failure for an unknown
            // id only logs.
            if(failed) {
                Logger.debug.error("Aborting payment for message id=" + messageId + " because of SMS send failure ..");
                processor.timer.cancel();
            }
        }
    }
}
