package payment.lib;

import android.widget.EditText;

/** Moves on from the card number once it is complete: 19 characters, or a full Amex number. */
class CardNumberWatcher extends AutoFocusTextWatcher {
    final PaymentDialog controller;

    CardNumberWatcher(PaymentDialog controller, EditText field, int maxLength) {
        super(field, maxLength);
        this.controller = controller;
    }

    @Override
    public boolean isComplete(String text) {
        // Spaces are removed first, so the grouped text shown in the field is checked as bare
        // digits.
        return PaymentDialog.isAmexNumber(text.replace(" ", ""));
    }
}
