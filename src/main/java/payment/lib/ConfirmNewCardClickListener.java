/*
 * Handles the new-card confirmation dialog. Confirm sends confirm_new_card with the password
 * passed through PaymentDialog.sha1Hex. Forgot-password sets controller.state to 3 and reloads the
 * action screen, and cancel cancels the dialog. An empty password is not sent: the decline is
 * tracked with the field name, and the field gets a required error and focus.
 */
package payment.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import mp.lib.model.Action;
import mp.lib.model.Action.ActionParam;

class ConfirmNewCardClickListener implements View.OnClickListener {
    final PaymentDialog controller;

    ConfirmNewCardClickListener(PaymentDialog controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        Action action;
        switch (v.getId()) {
            case 4: // confirm
                action = controller.getAction("confirm_new_card");
                if (action == null || controller.dialog == null) {
                    break;
                }
                // View 12 is cast and read without a null check, so the dialog's layout must hold
                // an EditText with that id.
                EditText passwordEdit = (EditText) controller.dialog.findViewById(12);
                String password = passwordEdit.getText().toString();
                if (!TextUtils.isEmpty(password)) {
                    controller.trackEvent("Confirm clicked");
                    // Only the result of sha1Hex is attached to the action.
                    action.addParam(new ActionParam("password", PaymentDialog.sha1Hex(password), true, null));
                    // Set only when the action is actually sent.
                    controller.pendingAction = "Payment confirmation displayed";
                    controller.sendAction(action);
                } else {
                    controller.trackEventWithFields("Payment confirmation declined", "password");
                    passwordEdit.setError(Localizer.getString(passwordEdit.getContext(), "cc_error_required"));
                    passwordEdit.requestFocus();
                }
                break;
            case 6: // forgot password
                controller.trackEvent("Forgot clicked");
                controller.state = 3;
                controller.navigate("fortumo:dialog/action");
                break;
            case 5: // cancel
                if (controller.dialog != null) controller.dialog.cancel();
                break;
        }
    }
}
