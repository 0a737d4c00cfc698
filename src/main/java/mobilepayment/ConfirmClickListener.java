/*
 * Reacts to a button in the confirmation dialog. DIALOG_LEGAL is dismissed first. Id 4 then opens
 * DIALOG_PROCESSING and starts the payment, and id 5 cancels it, each choice being logged to
 * Statistics with the activity's service parameters.
 */
package mobilepayment;

import android.view.View;

import payment.lib.Logger;

class ConfirmClickListener implements View.OnClickListener
{

    final MpActivity activity;

    ConfirmClickListener(MpActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Any exception, including one from dismissDialog, is passed to onPaymentProcessed with the
     * current payment. Ids other than 4 and 5 only close dialog 7.
     */
    @Override
    public void onClick(View v)
    {
        try {
            activity.dismissDialog(MpActivity.DIALOG_LEGAL);
            switch (v.getId()) {
                case 4:
                    activity.showDialog(MpActivity.DIALOG_PROCESSING);
                    Statistics.logEvent("Payment confirmation accepted", activity.getServiceParams());
                    activity.beginPayment();
                    break;

                case 5:
                    activity.cancelPayment();
                    Statistics.logEvent("Payment confirmation declined", activity.getServiceParams());
                    // A decline here logs the confirmation-specific event and then the general
                    // decline event that PaymentMenuClickListener also logs for its own decline
                    // button.
                    Statistics.logEvent("Payment declined", activity.getServiceParams());
                    break;
            }
        } catch (Exception e) {
            Logger.logException(e);
            activity.onPaymentProcessed(activity.payment);
        }
    }
}
