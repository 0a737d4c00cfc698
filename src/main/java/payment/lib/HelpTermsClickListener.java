/*
 * Routes the help button to the help screen. The terms link goes either to an in-dialog footer
 * view or to the terms action.
 */
package payment.lib;

import android.view.View;

class HelpTermsClickListener implements View.OnClickListener {
    final PaymentDialog controller;

    HelpTermsClickListener(PaymentDialog controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 11: // help button
                controller.trackEvent("Help clicked");
                controller.navigate("fortumo:dialog/help");
                break;
            case 1014: // terms link
                controller.trackEvent("T&C clicked");
                // With footerHtml present, the terms are shown at state 7 of the action screen.
                // Otherwise the terms action is sent.
                if (controller.footerHtml != null) {
                    controller.state = 7;
                    controller.navigate("fortumo:dialog/action");
                } else {
                    controller.sendAction(controller.getAction("terms"));
                }
                break;
        }
    }
}
