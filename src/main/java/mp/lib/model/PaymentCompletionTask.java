/*
 * Waits for a payment to end and reports it, running on the thread that
 * BasePaymentProcessor.startPayment creates. Unless the status is already 2 or 3, it blocks on the
 * processor's timer. It may then force the status to 3 before removing the message from the shared
 * pending list, logging statistics and notifying the listener. If an exception occurs, the
 * listener is still notified.
 */
package mp.lib.model;

import mobilepayment.MpUtils;
import payment.lib.Logger;

class PaymentCompletionTask implements Runnable {
    final BasePaymentProcessor processor;
    final PaymentMessage payment;

    PaymentCompletionTask(BasePaymentProcessor processor, PaymentMessage payment) {
        this.processor = processor;
        this.payment = payment;
    }

    @Override
    public void run() {
        try {
            boolean completed = this.payment.getBillingStatus() == 2;
            boolean failed = this.payment.getBillingStatus() == 3;

            if (!completed && !failed) {
                try {
                    // The timer is read when this runs; startPayment assigns it before starting
                    // this thread. An interrupted wait is logged, and reporting goes on.
                    this.processor.timer.await();
                } catch (Exception e) {
                    Logger.debug.debug("Waiting thread was interrupted.", e);
                }
            }

            // With opt-in status 1 and billing status 1, the status becomes 3 only when payment
            // broadcast is disabled and the service's opt-in count is 0.
            if (this.payment.getOptinStatus() == 1 && this.payment.getBillingStatus() == 1) {
                if (!MpUtils.isPaymentBroadcastEnabled(this.processor.context) && this.processor.service.getOptinCount() == 0) {
                    Logger.warn("Double optin message was not sent, payment status overridden to MESSAGE_STATUS_FAILED");
                    this.payment.setBillingStatus(3);
                }
            } else if (this.payment.getOptinStatus() == 3) {
                Logger.debug.debug("Double optin message was optional, and there was no opt-in message sent");
            }

            synchronized(BasePaymentProcessor.pendingPayments) {
                BasePaymentProcessor.pendingPayments.remove(this.payment);
            }

            this.processor.reportPaymentStatus(this.payment, this.processor.service);
            if (this.processor.listener != null) {
                this.processor.listener.onPaymentProcessed(this.payment);
            }

            Logger.debug.debug("Payment completed with billingstatus: " + this.payment.getBillingStatus());
            Logger.debug.debug("Time taken: " + (System.currentTimeMillis() - this.payment.getCreatedAt()) + "ms");
        } catch (Exception e) {
            // On this path the message stays in the pending list and no statistics are reported,
            // but the listener is still told.
            if (this.processor.listener != null) {
                this.processor.listener.onPaymentProcessed(this.payment);
            }

            if (!(e instanceof InterruptedException)) {
                Logger.error(e);
            }
        }

    }
}
