package mobilepayment;

import android.content.DialogInterface;

import payment.lib.CityCatalog;

/** The state picked for the card's billing address ("" for not applicable) goes to the card form. */
class StatePickerClickListener implements DialogInterface.OnClickListener {
    final MpActivity activity;

    StatePickerClickListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Row 0 is "not applicable", so rows sit one ahead of the catalog. Row 3 takes
        // getAll()[2].
        String code = which == 0 ? "" : CityCatalog.getAll()[which - 1].code;
        // Without an action dialog builder the choice is dropped.
        if (activity.actionDialogBuilder != null) {
            activity.actionDialogBuilder.onStateChanged("__state__", code);
        }
        activity.removeDialog(MpActivity.DIALOG_CARDSTATE);
    }
}
