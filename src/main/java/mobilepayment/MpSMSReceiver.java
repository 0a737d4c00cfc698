/*
 * Scans each incoming SMS for codes that settle payments waiting in a PendingPaymentQueue.
 * onReceive ignores any other intent action, and it exits while the payment broadcast flag that
 * MpUtils stores is off. It then loads the queue's per-payment code and pattern arrays and matches
 * every message body against them. A match marks a payment failed or confirmed, or records an
 * opt-in with the full body. The queue is rebuilt once at the end if anything was marked or if
 * parsing threw.
 */
package mobilepayment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import payment.lib.Logger;
import mp.lib.model.PendingPaymentQueue;

public class MpSMSReceiver extends BroadcastReceiver {
    public MpSMSReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug.log("MpSMSReceiver : onReceive");

        // Only the SMS-received action carries the "pdus" extra read below, so any other action is
        // logged and dropped before the queue is touched.
        if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
            Logger.warn("mp.MpSMSReceiver.onReceive(Context, Intent) can be called only with " +
                    "\"android.provider.Telephony.SMS_RECEIVED\" intent. Pleas check your manifest file.");
            return;
        }

        // The flag defaults to false and is set by MpUtils.enablePaymentBroadcast, so no SMS is
        // processed until the host app enables broadcasting.
        if (!MpUtils.isPaymentBroadcastEnabled(context)) {
            Logger.warn("Broadcast is disabled, there is no sense, to countinue.");
            return;
        }

        boolean rebuildQueue = false;
        PendingPaymentQueue queue = new PendingPaymentQueue(context);
        // With no pending payments no code can match, so the message is left alone before any PDU
        // is parsed.
        if (queue.getPendingCount() == 0) {
            Logger.debug.log("There is no pending payments. Just ignore message.");
            return;
        }

        // The five arrays act as parallel columns, one slot per pending payment, and the loop
        // below indexes each of them from 0 to count-1.
        final int count = queue.getPendingCount();
        final String[] confirmCodes = queue.getConfirmCodes();
        final String[] errorCodes = queue.getErrorCodes();
        final String[] optinCodes = queue.getOptinCodes();
        final String[] confirmPatterns = queue.getConfirmPatterns();
        final String[] failedPatterns = queue.getFailedPatterns();

        try {
            Bundle bundle = intent.getExtras(); //---get the SMS message passed in---
            // Each element is one raw PDU byte array, so a multipart SMS arrives as several
            // entries and each part's body is matched separately.
            Object[] pdus = (Object[]) bundle.get("pdus");

            for (Object o : pdus) {
                SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) o);
                String sMessageBody = smsMessage.getMessageBody();

                for (int i = 0; i < count; i++) {
                    // For each payment the error code is checked before the confirm code, so a
                    // body that contains both runs markFailed and then markConfirmed for that
                    // slot.
                    if (!TextUtils.isEmpty(errorCodes[i])) {
                        if (sMessageBody.contains(errorCodes[i])) {
                            queue.markFailed(errorCodes[i]);
                            rebuildQueue = true;
                        } else if (!TextUtils.isEmpty(failedPatterns[i]) && sMessageBody.contains(failedPatterns[i])) {
                            queue.markFailed(errorCodes[i]);
                            rebuildQueue = true;
                        }
                    }
                    if (!TextUtils.isEmpty(confirmCodes[i])) {
                        if (sMessageBody.contains(confirmCodes[i])) {
                            queue.markConfirmed(confirmCodes[i]);
                            rebuildQueue = true;
                        } else if (!TextUtils.isEmpty(confirmPatterns[i]) && sMessageBody.contains(confirmPatterns[i])) {
                            queue.markConfirmed(confirmCodes[i]);
                            rebuildQueue = true;
                        }
                    }
                }
                // Opt-in matching is not bounded by count and does not set rebuildQueue, so an
                // opt-in alone never triggers a rebuild.
                for (String optinCode : optinCodes) {
                    if (!TextUtils.isEmpty(optinCode) && smsMessage.getMessageBody().contains(optinCode)) {
                        queue.recordOptIn(optinCode, smsMessage.getMessageBody());
                    }
                }
            }
            // Returning here still runs the finally block, which skips the rebuild because the
            // flag is false.
            if (!rebuildQueue) {
                return;
            }
        } catch (Exception e) {
            Logger.logError(e);
            // the queue is rebuilt after any failure
            rebuildQueue = true;
        } finally {
            // The rebuild runs at most once per broadcast, however many parts or payments matched.
            if (rebuildQueue)
                queue.rebuildQueue();
        }

    }
}
