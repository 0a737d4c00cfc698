package mobilepayment;

import android.content.DialogInterface;

/** Backing out of the terms returns to where they were opened from. */
class TermsCancelListener implements DialogInterface.OnCancelListener {
    final MpActivity activity;

    TermsCancelListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only service type 4 with an action dialog built goes back there. Every other case,
        // including no service, shows the offer.
        if (activity.actionDialogBuilder != null && activity.service != null && activity.service.getServiceType() == 4) {
            activity.showDialog(MpActivity.DIALOG_ACTION);
        } else {
            activity.showDialog(MpActivity.DIALOG_PAYMENT_MESSAGE);
        }
    }
}
