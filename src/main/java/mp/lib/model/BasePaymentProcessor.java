/*
 * Holds the lifecycle shared by the payment processors. init stores the context and database and
 * then calls the subclass hook. startPayment adds the message to a shared static list, replaces
 * the timeout timer and starts a PaymentCompletionTask thread. shutdown cancels the active step,
 * the timer and both threads, then closes the store. Both subclasses start their own action thread
 * only after super.startPayment returns, so the new timer is in place before that thread uses it.
 * init must run before shutdown, because shutdown closes the store that init saved.
 */
package mp.lib.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import mobilepayment.Statistics;
import payment.lib.ActionTimer;
import payment.lib.Logger;
import payment.lib.PaymentStore;
import payment.lib.TelephonyInfo;

public abstract class BasePaymentProcessor implements PaymentFlow {
    /**
     * Static, so it is shared by every processor instance. Callers guard it by synchronizing on
     * the list itself, both here and in PaymentCompletionTask, which removes the message when the
     * payment ends.
     */
    protected static List pendingPayments = new LinkedList();

    protected ServiceInfo service;
    /**
     * A 60-second default; each startPayment replaces it with a timer sized from the service.
     */
    protected ActionTimer timer = new ActionTimer(60000L);
    protected Thread paymentThread = null;
    protected Thread actionThread = null;
    protected Context context;
    protected SQLiteDatabase database;
    /**
     * Volatile because the action thread sets it while shutdown reads it from another thread.
     */
    protected volatile CardStep activeAction;
    protected PaymentFlow.FlowCallback listener = null;
    private PaymentStore dbHelper;

    @Override
    public final void setListener(PaymentFlow.FlowCallback listener) {
        this.listener = listener;
    }

    @Override
    public final void init(final Context context, final PaymentStore dbHelper) {
        this.dbHelper = dbHelper;
        this.context = context;
        // A database left open by an earlier init is reused; a new one is fetched only when there
        // is none or it has been closed.
        if (this.database == null || !this.database.isOpen()) {
            this.database = dbHelper.getDatabase();
        }

        // Runs after the context is set, since DirectBillingProcessor registers its receiver
        // through this context in the hook.
        this.onInit();
    }
    protected abstract void onInit();

    @Override
    public final void setService(ServiceInfo info) {
        Logger.debug.debug("BasePaymentProcessor.setService " + (info == null ? null : info.getServiceName()));
        this.service = info;
    }

    @Override
    public final void shutdown() {
        // Subclass cleanup, such as unregistering the SMS receiver, runs before the threads are
        // stopped.
        this.onStop();
        if (this.activeAction != null) {
            this.activeAction.cancel();
        }

        try {
            this.timer.cancel();
            if (this.actionThread != null) {
                this.actionThread.interrupt();
            }

            if (this.paymentThread != null) {
                this.paymentThread.interrupt();
                // Waits at most 500 ms for the completion thread. Exceptions from cancel,
                // interrupt or join are swallowed, so the store below is still closed.
                this.paymentThread.join(500L);
            }
        } catch (Exception e) {
        }

        this.dbHelper.close();
        this.context = null;
    }

    protected abstract void onStop();

    @Override
    public void handleAction(final Action action) {
    }

    @Override
    public void startPayment(PaymentMessage paymentMessage, Map paymentInfo) {
        Logger.debug.debug("Starting payment, sending message");
        synchronized(pendingPayments) {
            pendingPayments.add(paymentMessage);
        }

        // Only a warning: a second payment still starts a new thread, and the field stops pointing
        // to the older one.
        if (this.paymentThread != null && this.paymentThread.isAlive()) {
            Logger.debug.warn("By now processor doesn't support concurent payment");
        }

        if (this.service != null) {
            // The service timeout is converted from seconds to milliseconds; for example, 45
            // seconds gives 45000 ms.
            this.timer = new ActionTimer(this.service.getTimeoutSeconds() * 1000L);
        } else {
            this.timer = new ActionTimer(60000L);
            Logger.debug.info("Service is null");
        }

        this.paymentThread = new Thread(new PaymentCompletionTask(this, paymentMessage));
        this.paymentThread.start();
    }

    // Sends the payment outcome to statistics; the elapsed time is rounded down to whole 10-second steps.
    void reportPaymentStatus(PaymentMessage paymentMessage, ServiceInfo serviceInfo) {
        Map eventParams = new HashMap();
        int status = paymentMessage.getBillingStatus();
        long time = System.currentTimeMillis() - paymentMessage.getCreatedAt();
        // Integer division drops the remainder; for example, 27450 ms gives 27450 / 10000 = 2,
        // stored as "20" (seconds).
        eventParams.put("time", String.valueOf(10 * (time / 10000L)));
        eventParams.put("Double opt-in", Boolean.toString(paymentMessage.getOptinStatus() != 0));
        // The payment code is set as a global statistics parameter, not placed in this event's
        // map.
        Statistics.setParam("payment code", paymentMessage.getRequestId());
        eventParams.put("credits multiplier", String.valueOf(paymentMessage.getMultiplier()));
        if (paymentMessage.getOptinStatus() != 0) {
            // A successful payment (status 2) with opt-in status 3 is reported with opt-in status
            // 0; any other non-zero opt-in status is reported unchanged.
            if (status == 2 && paymentMessage.getOptinStatus() == 3) {
                eventParams.put("Double opt-in status", Integer.toString(0));
            } else {
                eventParams.put("Double opt-in status", Integer.toString(paymentMessage.getOptinStatus()));
            }
        }

        eventParams.put("price", paymentMessage.getPriceAmount() + paymentMessage.getPriceCurrency());
        eventParams.put("pricecode", paymentMessage.getPricecode());
        eventParams.put("user id", TelephonyInfo.getUserId(this.context));
        // A status other than 1, 2 or 3 logs no event, although the global parameter above has
        // already been set.
        switch(status) {
            case 1:
                Statistics.logEvent("Purchase pending", eventParams);
                break;
            case 2:
                Statistics.logEvent("Purchase successful", eventParams);
                break;
            case 3:
                Statistics.logEvent("Purchase failed", eventParams);
        }

    }
}
