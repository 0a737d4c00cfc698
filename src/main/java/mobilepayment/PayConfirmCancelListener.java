package mobilepayment;

import android.content.DialogInterface;

/** Backing out of the pay title returns to the dialog it was opened from; a negative id means none. */
class PayConfirmCancelListener implements DialogInterface.OnCancelListener {
    final MpActivity activity;
    final int returnTo;

    PayConfirmCancelListener(MpActivity activity, int returnTo) {
        this.activity = activity;
        this.returnTo = returnTo;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // returnTo is a dialog id for showDialog. With a negative id, backing out only closes this
        // dialog.
        if (returnTo >= 0) {
            activity.showDialog(returnTo);
        }
    }
}
