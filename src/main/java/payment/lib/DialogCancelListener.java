package payment.lib;

import android.content.DialogInterface;

/**
 * Handles back or cancel: finishes after success, otherwise steps back through the flow.
 */
class DialogCancelListener implements DialogInterface.OnCancelListener {
    final PaymentDialog controller;

    DialogCancelListener(PaymentDialog controller) {
        this.controller = controller;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (controller.params != null && controller.params.get("__success__") != null) {
            controller.navigate("fortumo:finish");
        } else if (controller.step == 0) {
            // At step 0, the add-card and CVV flows restart unless noRestart is set.
            if ((controller.flow.equals("add_credit_card")
                    || controller.flow.equals("verify_cvv"))
                    && (controller.params == null || controller.params.get("noRestart") == null)) {
                controller.logEvent("Back clicked");
                controller.navigate("fortumo:dialog/restart");
            } else if (controller.cancelListener != null) {
                controller.logEvent("Cancel clicked");
                controller.cancelListener.onCancel(dialogInterface);
            }
        } else {
            if (controller.flow.equals("setup_account")) {
                // No back event is logged when leaving step 4.
                if (controller.step != 4) {
                    controller.logEvent("Back clicked");
                }
                // The setup_account steps go back 3 to 1, 1 to 6, and everything else to 0.
                controller.step = controller.step == 3 ? 1 :
                        controller.step == 1 ? 6 : 0;
                controller.navigate("fortumo:dialog/action");
            } else {
                controller.logEvent("Back clicked");
                controller.step = 0;
                controller.navigate("fortumo:dialog/action");
            }
        }
    }
}
