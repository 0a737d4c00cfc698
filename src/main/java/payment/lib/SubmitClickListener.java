/*
 * Moves the dialog between states of the action screen. Confirm goes to state 6 for setup_account
 * and to 2 for any other dialog. Id 6 goes to state 4 without tracking a click. Cancel cancels the
 * dialog.
 */
package payment.lib;

import android.view.View;

class SubmitClickListener implements View.OnClickListener {
    final PaymentDialog controller;

    SubmitClickListener(PaymentDialog controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 4: // confirm
                controller.trackEvent("Confirm clicked");
                controller.state = controller.name.equals("setup_account") ? 6 : 2;
                controller.navigate("fortumo:dialog/action");
                break;
            case 6:
                controller.state = 4;
                controller.navigate("fortumo:dialog/action");
                break;
            case 5: // cancel
                if (controller.dialog != null) controller.dialog.cancel();
                break;
        }
    }
}
