/*
 * Handles credit-card payments. startPayment starts the base completion thread and then a
 * CreditCardActionThread that walks the service's actions. handleAction queues follow-up actions
 * for that thread. Stopping is cooperative: requestStop sets a flag that the thread checks between
 * steps.
 */
package mp.lib.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CreditCardProcessor extends BasePaymentProcessor {
    /**
     * Filled by handleAction. The action thread polls it when a step has no follow-up; a concurrent
     * queue, as the two run on different threads.
     */
    ConcurrentLinkedQueue pendingActions = new ConcurrentLinkedQueue();
    /**
     * Volatile because requestStop writes it from the caller's thread while the action thread
     * reads it.
     */
    volatile boolean stopRequested;
    private Map extraParams = Collections.synchronizedMap(new HashMap());

    @Override
    public void addParameter(String paramName, String paramValue) {
        this.extraParams.put(paramName, paramValue);
    }

    @Override
    protected void onInit() {
    }

    @Override
    public void handleAction(Action action) {
        this.pendingActions.add(action);
    }

    @Override
    public void startPayment(PaymentMessage paymentMessage, Map paymentInfo) {
        super.startPayment(paymentMessage, paymentInfo);
        this.actionThread = new CreditCardActionThread(this, paymentMessage, paymentInfo);
        this.actionThread.start();
    }

    @Override
    protected void onStop() {
    }

    public void requestStop() {
        this.stopRequested = true;
    }

    /**
     * Hook called by the action thread after a stopped payment is reset to status 0; here it does
     * nothing.
     */
    void onPaymentStopped(PaymentMessage paymentMessage, ServiceInfo serviceInfo) {
    }
}
