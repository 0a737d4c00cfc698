/*
 * Handles direct carrier billing payments. init registers an SMS receiver on the application
 * context and onStop unregisters it. startPayment starts the base completion thread plus a
 * DirectBillingActionThread. The package-private fields are state shared with that thread and with
 * the SMS filter: parked trigger actions, extra parameters for card steps, the lock the thread
 * waits on, and the stop flag.
 */
package mp.lib.model;

import android.content.IntentFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import mobilepayment.Statistics;
import payment.lib.Logger;

public class DirectBillingProcessor extends BasePaymentProcessor {

    /**
     * The action thread waits on this while only parked trigger actions remain.
     */
    final Object lock = new Object();
    SmsBroadcastReceiver smsReceiver = null;
    Map extraParams = Collections.synchronizedMap(new HashMap());
    /**
     * A Vector, so the action thread and the SMS filter can add and remove entries on different
     * threads.
     */
    List pendingActions = new Vector();
    /**
     * Given to the receiver each time a trigger action is parked.
     */
    SmsBroadcastReceiver.SmsFilter receiverListener = new DirectBillingSmsFilter(this);
    volatile boolean stopRequested = false;

    @Override
    public void startPayment(PaymentMessage paymentMessage, Map paymentInfo) {
        super.startPayment(paymentMessage, paymentInfo);
        this.actionThread = new DirectBillingActionThread(this, paymentMessage);
        this.actionThread.start();
    }

    @Override
    public void onStop() {
        Logger.debug.debug("DirectBillingProcessor unRegisterReceiver");
        if(this.smsReceiver != null) {
            try {
                // Registration and unregistration both go through the application context, so they
                // match. Unregistering a receiver that is not registered throws
                // IllegalArgumentException, which is logged here.
                this.context.getApplicationContext().unregisterReceiver(this.smsReceiver);
            } catch (IllegalArgumentException e) {
                Logger.debug.warn("Unexpected exception occurs.", e);
            }

            this.smsReceiver = null;
        }
    }

    @Override
    public void onInit() {
        Logger.debug.debug("DirectBillingProcessor RegisterReceiver");
        // A second init without a stop in between keeps the existing receiver instead of
        // registering another.
        if(this.smsReceiver != null) {
            Logger.debug.warn("Receiver is already registered.");
        } else {
            this.smsReceiver = new SmsBroadcastReceiver();
            IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            this.context.getApplicationContext().registerReceiver(this.smsReceiver, filter);
        }
    }

    @Override
    public void addParameter(String paramName, String paramValue) {
        this.extraParams.put(paramName, paramValue);
    }

    /** The values the user entered in a prompt or dialog step become the payment's parameters. */
    @Override
    public void handleAction(Action action) {
        if (action instanceof BaseAction) {
            for (Action.ActionParam p : ((BaseAction) action).getParams()) {
                // Null values are skipped, so an earlier value for that name is kept.
                if (p.getValue() != null) {
                    this.extraParams.put(p.getName(), p.getValue());
                }
            }
        }
    }

    public void requestStop() {
        this.stopRequested = true;
    }

    /**
     * The cancel runs on its own thread, and CancelActionTask checks stopRequested again before
     * acting.
     */
    void startCancelAction(PaymentMessage paymentMessage, ServiceInfo serviceInfo) {
        Thread thread = new Thread(new CancelActionTask(this, serviceInfo, paymentMessage));
        thread.start();
    }

    /**
     * Called by the action thread once for each action it takes.
     */
    final void logAction(Action action) {
        HashMap eventParams = new HashMap();
        eventParams.put("name", action.getName());
        eventParams.put("type", action.getClass().getName());
        Statistics.logEvent("DCB action", eventParams);
    }
}
