/*
 * Ends the flow when the confirm button (id 4) is clicked, tracking the click first. Other ids are
 * ignored.
 */
package payment.lib;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
    final PaymentDialog controller;

    FinishClickListener(PaymentDialog controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 4: // confirm
                controller.trackEvent("Confirm clicked");
                controller.navigate("fortumo:finish");
                break;
        }
    }
}
