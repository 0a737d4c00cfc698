/*
 * Either button id 4 or 5 tracks a cancel click, resets controller.state to 0 and reloads the
 * action screen.
 */
package payment.lib;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final PaymentDialog controller;

    CancelClickListener(PaymentDialog controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 4:
            case 5:
                controller.trackEvent("Cancel clicked");
                controller.state = 0;
                controller.navigate("fortumo:dialog/action");
                break;
        }
    }
}
