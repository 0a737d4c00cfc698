package mobilepayment;

import android.content.DialogInterface;

/** Backing out while the payment runs stops it. */
class ProcessingCancelListener implements DialogInterface.OnCancelListener {
    final MpActivity activity;

    ProcessingCancelListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // stopPayment, not cancelPayment, because a payment is already running at this point.
        activity.stopPayment();
    }
}
