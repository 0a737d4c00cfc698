package mobilepayment;

import mp.lib.model.CardStep;
import mp.lib.model.PaymentMessage;

/** Hands a payment step's answer to the service's listener on the main thread. */
class PaymentResultNotifier extends Thread {
    final MpService service;
    final PaymentMessage message;
    final CardStep step;
    final int status;

    PaymentResultNotifier(MpService service, PaymentMessage message, CardStep step, int status) {
        this.service = service;
        this.message = message;
        this.step = step;
        this.status = status;
    }

    @Override
    public void run() {
        // Although this is a Thread, its run only posts the work. The listener then runs on the
        // handler's thread.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the post runs. If none is set, the result is dropped.
                if (service.listener != null) {
                    service.listener.onPaymentResult(step, message, status);
                }
            }
        });
    }
}
