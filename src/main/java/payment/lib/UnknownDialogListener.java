package payment.lib;

import android.view.View;

/** OK on the error dialog of an unknown screen ends the payment. */
class UnknownDialogListener implements View.OnClickListener {
    final PaymentDialog controller;

    UnknownDialogListener(PaymentDialog controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        // A link in the same "scheme:target" form a web pane reports.
        controller.navigate("sdk:finish");
    }
}
