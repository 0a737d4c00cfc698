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

    /**
     * Dialog 5 is closed for every id. Id 5 reopens dialog 4, id 4 falls out of the switch to the
     * checks below, and others do nothing more.
     */
    public void onClick(View view)
    {
        activity.dismissDialog(5);
        switch (view.getId()) {
            default:
                return;
            case 5:
                activity.showDialog(4);
                return;
            case 4:
        }

        // The type-4 check comes before the confirmation check, so type 4 with a builder never
        // reaches dialog 7.
        if ((activity.actionDialogBuilder != null) && (activity.service.getServiceType() == 4)) {
            activity.showDialog(1);
        } else if (TextUtils.isEmpty(activity.service.getConfirmationText()) && TextUtils.isEmpty(activity.service.getConfirmationTitle())) {
            activity.showDialog(3);
            activity.beginPayment();
        } else {
            activity.showDialog(7);

        }
    }
}
