package mobilepayment;

import mp.lib.model.Action;
import payment.lib.ActionBuilder;

/** "finish" from the action dialog cancels the payment under way. */
class CancelActionListener implements ActionBuilder.ActionListener {
    final MpActivity activity;

    CancelActionListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onAction(ActionBuilder builder, Action action) {
        // Actions are left to other listeners.
        return false;
    }

    @Override
    public boolean onNavigate(ActionBuilder builder, String target) {
        if (!"finish".equals(target)) {
            return false;
        }
        // Removed, not dismissed, so the next action dialog is built anew. The payment is stopped
        // after that.
        activity.removeDialog(MpActivity.DIALOG_ACTION);
        activity.stopPayment();
        return true;
    }
}
