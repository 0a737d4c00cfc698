/*
 * Decides where a dialog cancel leads, based on the controller's params, state and name. A
 * recorded __success__ param finishes the flow. At state 0, the card dialogs restart unless
 * noRestart is set, and other dialogs forward to the controller's cancelListener. At any other
 * state, the cancel works as a back step to the action screen.
 */
package payment.lib;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {
    final PaymentDialog controller;

    DialogCancelListener(PaymentDialog controller) {
        this.controller = controller;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (controller.params != null && controller.params.get("__success__") != null) {
            controller.navigate("fortumo:finish");
        } else if (controller.state == 0) {
            // Restarting applies only to add_credit_card and verify_cvv, and only when params are
            // missing or have no noRestart entry.
            if ((controller.name.equals("add_credit_card")
                    || controller.name.equals("verify_cvv"))
                    && (controller.params == null || controller.params.get("noRestart") == null)) {
                controller.trackEvent("Back clicked");
                controller.navigate("fortumo:dialog/restart");
            } else if (controller.cancelListener != null) {
                controller.trackEvent("Cancel clicked");
                controller.cancelListener.onCancel(dialogInterface);
            }
        } else {
            if (controller.name.equals("setup_account")) {
                // Going back from state 4 is not tracked as a back click.
                if (controller.state != 4) {
                    controller.trackEvent("Back clicked");
                }
                // Back steps within setup_account: 3 goes to 1, 1 goes to 6, and any other state
                // goes to 0. E.g. a cancel at state 3 shows state 1.
                controller.state = controller.state == 3 ? 1 :
                        controller.state == 1 ? 6 : 0;
                controller.navigate("fortumo:dialog/action");
            } else {
                controller.trackEvent("Back clicked");
                controller.state = 0;
                controller.navigate("fortumo:dialog/action");
            }
        }
    }
}
