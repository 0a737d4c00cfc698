/*
 * Handles the buttons of DIALOG_PAYMENT_MESSAGE: id 4 moves towards payment, id 5 declines and
 * cancels, id 6 opens DIALOG_TERMS, id 7 opens DIALOG_CREDITCHOICE and id 11 ends the activity
 * through finishWithSuccess. The decline and terms buttons also log events to Statistics.
 */
package mobilepayment;

import android.text.TextUtils;
import android.view.View;

import payment.lib.Logger;

class PaymentMenuClickListener implements View.OnClickListener
{

    final MpActivity activity;

    PaymentMenuClickListener(MpActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Dialog 2 is closed for every id, and unlisted ids do nothing more. Any exception is passed
     * to onPaymentProcessed.
     */
    @Override
    public void onClick(View v)
    {
        try {
            activity.dismissDialog(MpActivity.DIALOG_PAYMENT_MESSAGE);
            switch (v.getId()) {
                case 4:
                    // Unlike PaymentInfoClickListener and PaymentOptionsClickListener, this path
                    // never checks for DIALOG_ACTION, so a type 4 service goes straight to
                    // DIALOG_LEGAL or to processing.
                    if (TextUtils.isEmpty(activity.service.getConfirmationText()) && TextUtils.isEmpty(activity.service.getConfirmationTitle())) {
                        activity.showDialog(MpActivity.DIALOG_PROCESSING);
                        activity.beginPayment();
                    } else {
                        activity.showDialog(MpActivity.DIALOG_LEGAL);
                    }
                    break;

                case 5:
                    Statistics.logEvent("Payment declined", activity.getServiceParams());
                    activity.cancelPayment();
                    // Returning here has the same effect as break, since nothing follows the
                    // switch inside the try.
                    return;


                case 6:
                    activity.showDialog(MpActivity.DIALOG_TERMS);
                    Statistics.logEvent("Payment info clicked", activity.getServiceParams());
                    break;

                case 7:
                    activity.showDialog(MpActivity.DIALOG_CREDITCHOICE);
                    break;

                case 11:
                    activity.finishWithSuccess();
                    break;
            }
        } catch (Exception e) {
            Logger.logException(e);
            activity.onPaymentProcessed(activity.payment);
        }
    }
}
