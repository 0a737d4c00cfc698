package mobilepayment;

import android.app.Dialog;
import android.app.ProgressDialog;

/** Shows the next "still processing" message while the progress dialog is up, then schedules the one after. */
class ProcessingMessageCycler implements Runnable {
    final MpActivity activity;
    final Dialog dialog;
    final int index;

    ProcessingMessageCycler(MpActivity activity, Dialog dialog, int index) {
        this.activity = activity;
        this.dialog = dialog;
        this.index = index;
    }

    @Override
    public void run() {
        // Stops once the dialog closes or the messages run out. With 3 messages, indexes 0 to 2
        // are shown and index 3 ends it. The dialog must be a ProgressDialog.
        if (dialog.isShowing() && index < activity.processingMessages.length) {
            ((ProgressDialog) dialog).setMessage(activity.processingMessages[index]);
            activity.cycleProcessingMessages(dialog, index + 1);
        }
    }
}
