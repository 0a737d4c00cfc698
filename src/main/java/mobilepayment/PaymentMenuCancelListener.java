package mobilepayment;

import android.content.DialogInterface;

/** Backing out of the payment offer declines it. */
class PaymentMenuCancelListener implements DialogInterface.OnCancelListener {
    final MpActivity activity;

    PaymentMenuCancelListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Logged before cancelling, with the service parameters as they stand at that moment.
        Statistics.logEvent("Payment declined", activity.getServiceParams());
        activity.cancelPayment();
    }
}
