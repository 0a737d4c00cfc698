package mobilepayment;

import android.content.DialogInterface;

/** The offer picked in the credit choice becomes the one the payment offer shows. */
class CreditChoiceClickListener implements DialogInterface.OnClickListener {
    final MpActivity activity;

    CreditChoiceClickListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped row's position and is used directly as the price index.
        activity.creditPriceIndex = which;
        // dismissDialog keeps the built dialog, so reopening shows the same list.
        activity.dismissDialog(MpActivity.DIALOG_CREDITCHOICE);
        activity.showDialog(MpActivity.DIALOG_PAYMENT_MESSAGE);
    }
}
