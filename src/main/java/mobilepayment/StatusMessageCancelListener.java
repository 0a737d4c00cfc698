package mobilepayment;

import android.content.DialogInterface;

/** Backing out of the pending or failed message closes the screen; the result is already set. */
class StatusMessageCancelListener implements DialogInterface.OnCancelListener {
    final MpActivity activity;

    StatusMessageCancelListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only closes the screen. The result must have been set before this message was shown.
        activity.finish();
    }
}
