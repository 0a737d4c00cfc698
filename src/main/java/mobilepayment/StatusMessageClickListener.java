package mobilepayment;

import android.content.DialogInterface;

/** OK on the pending or failed message closes the screen; the result is already set. */
class StatusMessageClickListener implements DialogInterface.OnClickListener {
    final MpActivity activity;

    StatusMessageClickListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only closes the screen. The result must have been set before this message was shown.
        activity.finish();
    }
}
