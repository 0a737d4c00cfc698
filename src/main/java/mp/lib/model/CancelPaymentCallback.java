package mp.lib.model;

import payment.lib.PaymentRequest;

/**
 * After the widget was closed, the status poll tells whether the payment went through anyway:
 * billed ends the payment with its result, anything else cancels it.
 */
class CancelPaymentCallback implements PaymentRequest.BillingStatusListener {
    final DialogCancelListener owner;

    CancelPaymentCallback(DialogCancelListener owner) {
        this.owner = owner;
    }

    @Override
    public void onStatus(PaymentMessage payment) {
        // The store is closed and the request cleared before the status is checked, so neither
        // outcome uses them again.
        owner.widgetState.store.close();
        owner.widgetState.request = null;
        owner.activity.removeDialog(0);
        if (payment.getBillingStatus() == 2) {
            // The status is broadcast first, then the activity is told the payment is processed.
            payment.broadcastStatus(owner.activity);
            owner.activity.onPaymentProcessed(payment);
        } else {
            owner.activity.cancelPayment();
        }
    }
}
