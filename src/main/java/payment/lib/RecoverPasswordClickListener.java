/*
 * Handles the password recovery dialog. Confirm sends recover_password with the email read from
 * view 12, and cancel cancels the dialog. An empty email is not sent: the failure is tracked under
 * "Forgot failed" with the field name, and the field is marked and focused.
 */
package payment.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import mp.lib.model.Action;
import mp.lib.model.Action.ActionParam;

class RecoverPasswordClickListener implements View.OnClickListener {
    final PaymentDialog controller;

    RecoverPasswordClickListener(PaymentDialog controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        Action action;
        switch (v.getId()) {
            case 4: // confirm
                action = controller.getAction("recover_password");
                if (action == null || controller.dialog == null) {
                    break;
                }
                // View 12 is cast and read without a null check. Only emptiness is checked, and
                // the text is sent untrimmed.
                EditText emailEdit = (EditText) controller.dialog.findViewById(12);
                String email = emailEdit.getText().toString();
                if (!TextUtils.isEmpty(email)) {
                    controller.trackEvent("Confirm clicked");
                    action.addParam(new ActionParam("email", email, true, null));
                    // Set only when the action is actually sent.
                    controller.pendingAction = "Forgot view displayed";
                    controller.sendAction(action);
                } else {
                    controller.trackEventWithFields("Forgot failed", "email");
                    emailEdit.setError(Localizer.getString(emailEdit.getContext(), "cc_error_required"));
                    emailEdit.requestFocus();
                }
                break;
            case 5: // cancel
                if (controller.dialog != null) controller.dialog.cancel();
                break;
        }
    }
}
