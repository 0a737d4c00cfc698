/*
 * Handles incoming SMS broadcasts by matching each message body against the payments pending in
 * BasePaymentProcessor. Only payments with billing status 1 are considered. A message may complete
 * a payment (status 2), feed it an opt-in reply, or mark it with status 3, and each change is
 * saved through the processor's database. Completing or failing a payment also cancels the
 * processor's timer and removes the payment from the shared pending list. Any exception is logged
 * and the rest of the broadcast is dropped.
 */
package mp.lib.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import mobilepayment.Statistics;
import payment.lib.Logger;
import payment.lib.TelephonyInfo;

class SmsReceiver extends BroadcastReceiver {

    final SmsMessageProcessor processor;
    
    SmsReceiver(SmsMessageProcessor processor) {
        super();
        this.processor = processor;
    }

    public void onReceive(Context context, Intent intent) {
        
        Logger.debug.trace("SmSMessageProcessor : onReceive");
        
        try {
            
            // Works on a copy taken under the lock, so the branches below can remove entries from
            // the shared list without disturbing this iteration or holding the lock throughout.
            List pending = new LinkedList();
            
            synchronized(BasePaymentProcessor.pendingPayments) {
                pending.addAll(BasePaymentProcessor.pendingPayments);
            }
            
            Bundle extras = intent.getExtras();
            // Each PDU is decoded and matched on its own, so a message split into parts is checked
            // part by part.
            Object pdus[] = (Object[])extras.get("pdus");
            int len = pdus.length;
            
            for(int i = 0; i < len; i++) {
                SmsMessage sms = SmsMessage.createFromPdu((byte[])pdus[i]);
                if(!TextUtils.isEmpty(sms.getMessageBody())) {
                    Iterator iterator = pending.iterator();
                    while(iterator.hasNext()) {
                        PaymentMessage p = (PaymentMessage)iterator.next();

                        // Payments that are already completed or failed are skipped, including
                        // ones changed earlier in this same broadcast.
                        if(p.getBillingStatus() != 1) {
                            continue;
                        }
                        
                        String smsMessage = sms.getMessageBody();
                        // The checks run in order: secondary key first, then the opt-in pattern,
                        // then the primary key, and the first match decides. The opt-in check
                        // applies only to opt-in status 1 or 3 with a non-empty pattern, and it
                        // uses a plain substring test.
                        if(processor.matchesSecondaryKey(smsMessage, p)) {
                            
                            Logger.debug.trace("Confirmation received via SMS, payment completed");
                            
                            HashMap map = new HashMap();
                            map.put("service id", p.getServiceId());
                            Statistics.logEvent("purchase sms received", map);
                            this.onPdusProcessed(pdus.length);

                            // The status is changed and saved under the payment's own lock, the
                            // same way SmsSentReceiver updates it.
                            synchronized(p) {
                                p.setBillingStatus(2);
                                p.save(processor.database);
                            }
                            
                            // The payment stays in the local copy, so later PDUs in this broadcast
                            // still reach it but skip it because its status is no longer 1.
                            processor.timer.cancel();
                            
                            synchronized(BasePaymentProcessor.pendingPayments) {
                                BasePaymentProcessor.pendingPayments.remove(p);
                            }
                        } 
                        else if((p.getOptinStatus() == 1 || p.getOptinStatus() == 3) && !TextUtils.isEmpty(p.getOptinMtPattern()) && smsMessage.contains(p.getOptinMtPattern())) {
                            
                            this.onPdusProcessed(pdus.length);
                            Logger.debug.trace("Optin message received, sending response");
                            if(p.getOptinStatus() == 3) {
                                Logger.debug.trace("(PS: Optin message was optional)");
                            }

                            synchronized(p) {
                                // The billing status is not set here, so the payment stays at
                                // status 1 and a later message can still complete it.
                                p.processMoMessage(smsMessage);
                                p.save(processor.database);
                            }
                            
                        } 
                        else if(SmsMessageProcessor.matchesPrimaryKey(smsMessage, p)) {
                            
                            this.onPdusProcessed(pdus.length);
                            Logger.debug.trace("Error confrmation SMS received - probably old XML?");

                            synchronized(p) {
                                // Status 3 is saved even if the payment was not stored before.
                                p.setBillingStatus(3);
                                p.save(processor.database);
                            }
                            
                            synchronized(BasePaymentProcessor.pendingPayments) {
                                BasePaymentProcessor.pendingPayments.remove(p);
                            }
                            
                            processor.timer.cancel();
                        }
                    }
                }
            }
        } catch(Exception ex) {
            Logger.logException(ex);
        }
    }

    private void onPdusProcessed(int i) {
    }
}
