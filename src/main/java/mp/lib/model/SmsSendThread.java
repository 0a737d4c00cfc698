package mp.lib.model;

/**
 * Sends a premium SMS payment: the payment becomes pending and is stored (which gives it the
 * message id and request id its SMS carries), then the SMS goes to the offer's shortcode.
 */
class SmsSendThread extends Thread {
    private final SmsMessageProcessor processor;
    private final PaymentMessage payment;

    SmsSendThread(SmsMessageProcessor processor, PaymentMessage payment) {
        this.processor = processor;
        this.payment = payment;
    }

    @Override
    public void run() {
        synchronized (payment) {
            payment.setBillingStatus(1);
            payment.save(processor.database);
        }
        processor.sendDeliveryReport(payment);
        processor.started = true;
    }
}
