/*
 * Handles the buttons of DIALOG_TERMS, which it dismisses first on every click: id 6 moves on to
 * DIALOG_PAYCONFIRM, id 4 continues towards payment, and any other id does nothing more.
 */
package mobilepayment;

import android.text.TextUtils;
import android.view.View;

class PaymentInfoClickListener implements View.OnClickListener
{

    final MpActivity activity;

    PaymentInfoClickListener(MpActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View view)
    {
        activity.dismissDialog(MpActivity.DIALOG_TERMS);
        switch (view.getId()) {
            default:
                return;
            case 4:

                // With neither confirmation text nor title, the legal step is skipped; a type 4
                // service with an action dialog builder then gets DIALOG_ACTION instead of an
                // immediate payment.
                if (TextUtils.isEmpty(activity.service.getConfirmationText()) && TextUtils.isEmpty(activity.service.getConfirmationTitle())) {
                    if ((activity.actionDialogBuilder != null) && (activity.service.getServiceType() == 4)) {
                        activity.showDialog(MpActivity.DIALOG_ACTION);
                    } else {
                        activity.showDialog(MpActivity.DIALOG_PROCESSING);
                        activity.beginPayment();
                    }
                } else {
                    activity.showDialog(MpActivity.DIALOG_LEGAL);
                }
                return;
            case 6:
        }

        activity.showDialog(MpActivity.DIALOG_PAYCONFIRM);
    }
}
