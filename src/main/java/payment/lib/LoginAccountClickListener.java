/*
 * Handles the login dialog's buttons. Confirm checks email and password, forgot-password sets
 * state 3 and reloads the action screen, and cancel cancels the dialog. Unlike the account
 * creation form, the password is neither trimmed nor length-checked. Both views are looked up
 * before either check runs.
 */
package payment.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import mp.lib.model.Action;
import mp.lib.model.Action.ActionParam;

/**
 * Sends the login_account action with the email and the hashed password.
 */
class LoginAccountClickListener implements View.OnClickListener {
    final PaymentDialog controller;

    LoginAccountClickListener(PaymentDialog controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        Action action;
        switch (v.getId()) {
            case 4: // confirm
                action = controller.getAction("login_account");
                if (action == null || controller.dialog == null) {
                    break;
                }
                // Both views are cast and read without null checks, so the layout must hold
                // EditTexts with ids 1010 and 1011.
                EditText emailEdit = (EditText) controller.dialog.findViewById(1010);
                EditText passwordEdit = (EditText) controller.dialog.findViewById(1011);
                String email = emailEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                if (TextUtils.isEmpty(email)) {
                    emailEdit.setError(Localizer.getString(emailEdit.getContext(), "cc_error_required"));
                    emailEdit.requestFocus();
                    // return leaves onClick at once; the effect matches break, because nothing
                    // follows the switch.
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    passwordEdit.setError(Localizer.getString(passwordEdit.getContext(), "cc_error_required"));
                    passwordEdit.requestFocus();
                    return;
                }
                // Failed checks are not tracked here, unlike the confirmation dialogs, which
                // record a decline.
                controller.trackEvent("Confirm clicked");
                action.addParam(new ActionParam("email", email, true, null));
                action.addParam(new ActionParam("password", PaymentDialog.sha1Hex(password), true, null));
                // Set only when the action is actually sent.
                controller.pendingAction = "Login view displayed";
                controller.sendAction(action);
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
