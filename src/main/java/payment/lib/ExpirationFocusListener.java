/*
 * Runs the expiry check when the field loses focus. Only if that check passes does it hand off to
 * FieldValidator's own focus handling, so a bad expiry never reaches the generic validation.
 */
package payment.lib;

import android.view.View;
import android.widget.EditText;

import mp.lib.model.Action;

class ExpirationFocusListener extends PaymentDialog.FieldValidator {
    final PaymentDialog controller;

    ExpirationFocusListener(PaymentDialog controller, Action action, String name) {
        // FieldValidator is an inner class of PaymentDialog and needs an enclosing instance, which
        // controller.super supplies.
        controller.super(action, name);
        this.controller = controller;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            if (controller.validateExpiry((EditText) v, false)) {
                super.onFocusChange(v, hasFocus);
            }
        }
    }
}
