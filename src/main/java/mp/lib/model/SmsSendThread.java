package mp.lib.model;

import android.content.Context;

import payment.lib.Logger;
import payment.lib.PaymentRequest;

/**
 * Sends a premium SMS payment: the payment becomes pending and is stored (which gives it the
 * message id and request id its SMS carries), then the SMS goes to the offer's shortcode. While
 * the payment waits, the billing server is asked for its status every POLL_MILLIS; a final status
 * ends the wait.
 */
class SmsSendThread extends Thread {
    static final long POLL_MILLIS = 5000L;

    private final SmsMessageProcessor processor;
    private final PaymentMessage payment;

    SmsSendThread(SmsMessageProcessor processor, PaymentMessage payment) {
        this.processor = processor;
        this.payment = payment;
    }

    @Override
    public void run() {
        Context context = processor.context;
        synchronized (payment) {
            // Status 1 is set and saved before the SMS is sent; the poll loop below runs only
            // while it stays 1.
            payment.setBillingStatus(1);
            payment.save(processor.database);
        }
        processor.sendDeliveryReport(payment);
        // Set only after the payment is saved and handed to sendDeliveryReport.
        processor.started = true;
        try {
            // Stops when interrupted, when the status leaves 1, or when the payment leaves
            // pendingPayments; the first poll comes only after one full POLL_MILLIS.
            while (!isInterrupted() && payment.getBillingStatus() == 1 && isWaiting()) {
                Thread.sleep(POLL_MILLIS);
                new PaymentRequest(context, processor.database).start2(payment);
            }
        } catch (InterruptedException e) {
            Logger.debug.debug("Status poll stopped");
        }
        // Only status 2 or 3 cancels the timer; any other exit leaves it running.
        if (payment.getBillingStatus() == 2 || payment.getBillingStatus() == 3) {
            processor.timer.cancel();
        }
    }

    private boolean isWaiting() {
        // Locks on the shared list, as other code that touches it does.
        synchronized (BasePaymentProcessor.pendingPayments) {
            return BasePaymentProcessor.pendingPayments.contains(payment);
        }
    }
}
