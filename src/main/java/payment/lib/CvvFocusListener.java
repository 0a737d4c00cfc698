/*
 * Validates the CVV field as soon as it loses focus, passing false as the second argument, as the
 * card number focus check does.
 */
package payment.lib;

import android.view.View;
import android.widget.EditText;

class CvvFocusListener implements View.OnFocusChangeListener {
    final PaymentDialog controller;

    CvvFocusListener(PaymentDialog controller) {
        this.controller = controller;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            controller.validateCvv((EditText) v, false);
        }
    }
}
