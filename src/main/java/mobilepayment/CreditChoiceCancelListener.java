package mobilepayment;

import android.content.DialogInterface;

/** Backing out of the credit choice returns to the payment offer. */
class CreditChoiceCancelListener implements DialogInterface.OnCancelListener {
    final MpActivity activity;

    CreditChoiceCancelListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // creditPriceIndex keeps the value it had before the choice opened.
        activity.showDialog(MpActivity.DIALOG_PAYMENT_MESSAGE);
    }
}
