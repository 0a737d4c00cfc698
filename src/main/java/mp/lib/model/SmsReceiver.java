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

import mp.Analytics;
import payment.lib.Logger;
import payment.lib.TelephonyInfo;

class SmsReceiver extends BroadcastReceiver {

    final SmsPaymentProcessor store;
    
    SmsReceiver(SmsPaymentProcessor store) {
        super();
        this.store = store;
    }

    public void onReceive(Context context, Intent intent) {
        
        Logger.Debug.trace("SmSMessageProcessor : onReceive");
        
        try {
            
            List l = new LinkedList();
            
            synchronized(PaymentRegistry.payments) {
                l.addAll(PaymentRegistry.payments);
            }
            
            Bundle extras = intent.getExtras();
            Object pdus[] = (Object[])extras.get("pdus");
            Object smss[] = pdus;
            int len = pdus.length;
            
            {
                for(int i = 0; i < len; i++) {
                    SmsMessage sms = SmsMessage.createFromPdu((byte[])smss[i]);
                    if(!TextUtils.isEmpty(sms.getMessageBody())) {
                        Iterator itr = l.iterator();
                        while(itr.hasNext()) {
                            Payment p = (Payment)itr.next();

                            if(p.getStatus() != 1) {
                                continue;
                            }
                            
                            String smsMessage = sms.getMessageBody();
                            if(store.isConfirmation(smsMessage, p)) {
                                
                                Logger.Debug.trace("Confirmation received via SMS, payment completed");
                                
                                {
                                    if(!store.silent) {
                                        HashMap map = new HashMap();
                                        map.put("service id", p.getServiceId());
                                        Analytics.track("purchase sms received", map);
                                    }
                                    this.onPdusProcessed(pdus.length);
                                }

                                synchronized(p) {
                                    p.setStatus(2);
                                    p.save(store.database);
                                }
                                
                                store.listener.onPaymentsChanged();
                                
                                synchronized(PaymentRegistry.payments) {
                                    PaymentRegistry.payments.remove(p);
                                }
                            } 
                            else if((p.getOptinMode() == 1 || p.getOptinMode() == 3) && !TextUtils.isEmpty(p.getOptinKeyword()) && smsMessage.contains(p.getOptinKeyword())) {
                                
                                {
                                    this.onPdusProcessed(pdus.length);
                                    Logger.Debug.trace("Optin message received, sending response");
                                    if(p.getOptinMode() == 3) {
                                        Logger.Debug.trace("(PS: Optin message was optional)");
                                    }
                                }

                                synchronized(p) {
                                    p.setOptinMessage(smsMessage);
                                    p.save(store.database);
                                }
                                
                            } 
                            else if(SmsPaymentProcessor.isErrorConfirmation(smsMessage, p)) {
                                
                                {
                                    this.onPdusProcessed(pdus.length);
                                    Logger.Debug.trace("Error confrmation SMS received - probably old XML?");
                                }

                                synchronized(p) {
                                    p.setStatus(3);
                                    p.save(store.database);
                                }
                                
                                new FailureNotice(context, p.getServiceId(), p.getServiceCode()).send();
                                new FailureReport(context, p.getServiceId(), p.getServiceCode(), TelephonyInfo.getCarrierInfo(context)).submit();
                                
                                synchronized(PaymentRegistry.payments) {
                                    PaymentRegistry.payments.remove(p);
                                }
                                
                                store.listener.onPaymentsChanged();
                            }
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
