package mobilepayment;

import mp.lib.model.PaymentMessage;

/** Tells the service's listener, on the main thread, that a payment has its outcome. */
class ProcessedPaymentNotifier implements Runnable {
    final MpService service;
    final PaymentMessage message;

    ProcessedPaymentNotifier(MpService service, PaymentMessage message) {
        this.service = service;
        this.message = message;
    }

    @Override
    public void run() {
        // Read when this runs, not when it was created. With no listener the outcome is dropped.
        if (service.listener != null) {
            service.listener.onPaymentProcessed(message);
        }
    }
}
