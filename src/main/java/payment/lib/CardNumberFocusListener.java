/*
 * Validates the card number when its field loses focus, passing false as the second argument. The
 * confirm path passes true until the first failure.
 */
package payment.lib;

import android.view.View;
import android.widget.EditText;

class CardNumberFocusListener implements View.OnFocusChangeListener {
    final PaymentDialog controller;

    CardNumberFocusListener(PaymentDialog controller) {
        this.controller = controller;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            controller.validateCardNumber((EditText) v, false);
        }
    }
}
