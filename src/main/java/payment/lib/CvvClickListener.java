/*
 * Handles the CVV re-entry dialog. Confirm reads view 12, requires a value of 3 or 4 characters,
 * encrypts it when the controller's encryption source supplies an encryptor, and sends it as
 * card_cvv in confirm_cvv. A failure marks and focuses the field without tracking a decline.
 * Cancel cancels the dialog.
 */
package payment.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.braintreegateway.encryption.Braintree;

import mp.lib.model.Action;
import mp.lib.model.Action.ActionParam;

class CvvClickListener implements View.OnClickListener {
    final PaymentDialog controller;

    CvvClickListener(PaymentDialog controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        Action action;
        switch (v.getId()) {
            case 4: // confirm
                action = controller.getAction("confirm_cvv");
                if (action == null || controller.dialog == null) {
                    break;
                }

                Braintree braintree = null;
                if (controller.encryptionSource != null) {
                    braintree = controller.encryptionSource.getEncryptor();
                }

                EditText cvvEdit = (EditText) controller.dialog.findViewById(12);
                String cvv = cvvEdit.getText().toString();

                if (TextUtils.isEmpty(cvv)) {
                    cvvEdit.setError(Localizer.getString(cvvEdit.getContext(), "cc_error_required"));
                    cvvEdit.requestFocus();
                    break;
                }

                // Only the length is checked: "12a" passes as three characters, while "12" and
                // "12345" fail.
                if (!(cvv.length() == 3 || cvv.length() == 4)) {
                    cvvEdit.setError(Localizer.getString(cvvEdit.getContext(), "cc_error_cvv_length"));
                    cvvEdit.requestFocus();
                    break;
                }

                // Without an encryptor the CVV is added as typed.
                if (braintree != null) {
                    cvv = braintree.encrypt(cvv);
                }
                action.addParam(new ActionParam("card_cvv", cvv, true, null));
                controller.trackEvent("Confirm clicked");
                // Set only when the action is actually sent.
                controller.pendingAction = "Payment cvv displayed";
                controller.sendAction(action);
                break;
            case 5: // cancel
                if (controller.dialog != null) controller.dialog.cancel();
                break;
        }
    }
}
