/*
 * Handles the buttons of DIALOG_PAYCONFIRM, dismissing it first: id 5 goes back to DIALOG_TERMS,
 * id 4 goes on towards payment, and other ids do nothing.
 */
package mobilepayment;

import android.text.TextUtils;
import android.view.View;

class PaymentOptionsClickListener implements View.OnClickListener
{

    final MpActivity activity;

    PaymentOptionsClickListener(MpActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View view)
    {
        activity.dismissDialog(MpActivity.DIALOG_PAYCONFIRM);
        switch (view.getId()) {
            default:
                return;
            case 5:
                activity.showDialog(MpActivity.DIALOG_TERMS);
                return;
            case 4:
        }

        // The action dialog is checked before the confirmation text, so a type 4 service with a
        // builder skips DIALOG_LEGAL even when confirmation text is set; PaymentInfoClickListener
        // checks in the opposite order.
        if ((activity.actionDialogBuilder != null) && (activity.service.getServiceType() == 4)) {
            activity.showDialog(MpActivity.DIALOG_ACTION);
        } else if (TextUtils.isEmpty(activity.service.getConfirmationText()) && TextUtils.isEmpty(activity.service.getConfirmationTitle())) {
            activity.showDialog(MpActivity.DIALOG_PROCESSING);
            activity.beginPayment();
        } else {
            activity.showDialog(MpActivity.DIALOG_LEGAL);

        }
    }
}
