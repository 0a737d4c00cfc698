package payment.lib;

import android.content.DialogInterface;

/** Backing out of the account options returns to the payment screen. */
class OptionsCancelListener implements DialogInterface.OnCancelListener {
    final PaymentDialog controller;

    OptionsCancelListener(PaymentDialog controller) {
        this.controller = controller;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        controller.trackEvent("Back clicked");
        // State 0 with name left as it is; the change-card option sets the same state but also
        // names the card form.
        controller.state = 0;
        controller.navigate("sdk:dialog/action");
    }
}
