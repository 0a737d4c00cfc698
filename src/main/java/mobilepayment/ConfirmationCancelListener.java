package mobilepayment;

import android.content.DialogInterface;

/** Backing out of the confirmation declines the payment. */
class ConfirmationCancelListener implements DialogInterface.OnCancelListener {
    final MpActivity activity;

    ConfirmationCancelListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Logged before cancelling, with the service parameters as they stand at that moment.
        Statistics.logEvent("Payment confirmation declined", activity.getServiceParams());
        activity.cancelPayment();
    }
}
