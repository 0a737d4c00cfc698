package mobilepayment;

import mp.lib.model.Action;
import payment.lib.ActionBuilder;

/** Hands an action the user completed in the action dialog to the running payment. */
class PaymentActionListener implements ActionBuilder.ActionListener {
    final MpActivity activity;

    PaymentActionListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onAction(ActionBuilder builder, Action action) {
        // With no bound service the action stays unhandled, so other listeners may take it.
        if (activity.mpService == null) {
            return false;
        }
        activity.mpService.deliverResult(action);
        return true;
    }

    @Override
    public boolean onNavigate(ActionBuilder builder, String target) {
        return false;
    }
}
