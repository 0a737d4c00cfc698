package mobilepayment;

import android.content.DialogInterface;

/** Backing out of the state picker keeps the state chosen before. */
class StatePickerCancelListener implements DialogInterface.OnCancelListener {
    final MpActivity activity;

    StatePickerCancelListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Removed, not dismissed, so the picker is rebuilt next time. The state chosen earlier
        // stays.
        activity.removeDialog(MpActivity.DIALOG_CARDSTATE);
    }
}
