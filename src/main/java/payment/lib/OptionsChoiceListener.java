package payment.lib;

import android.content.DialogInterface;

/** The account options: another card (the card form), another account (log in) or a new account. */
class OptionsChoiceListener implements DialogInterface.OnClickListener {
    final PaymentDialog controller;

    OptionsChoiceListener(PaymentDialog controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which follows the option order: 0 another card, 1 another account, anything else a new
        // account.
        controller.trackEvent(which == 0 ? "Change card clicked" : which == 1 ? "Change account clicked" : "Create account clicked");
        // Any which other than 0 or 1 leads to state 6.
        controller.state = which == 0 ? 0 : which == 1 ? 1 : 6;
        if (which == 0) {
            // Only the card choice names the card form step.
            controller.name = "add_credit_card";
        }
        dialog.dismiss();
        controller.navigate("sdk:dialog/action");
    }
}
