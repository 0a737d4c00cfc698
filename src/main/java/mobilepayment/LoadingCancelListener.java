package mobilepayment;

import android.content.DialogInterface;

/** Backing out while the service loads cancels the payment. */
class LoadingCancelListener implements DialogInterface.OnCancelListener {
    final MpActivity activity;

    LoadingCancelListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Calls cancelPayment, unlike ProcessingCancelListener, which calls stopPayment.
        activity.cancelPayment();
    }
}
