/*
 * Checks the account creation form in the order email, password, confirmation, then sends
 * create_account with the email and the sha1Hex of the password. Each check stops at the first
 * failure and marks and focuses only that field, so the user sees one error at a time. The login
 * link sets state 1 and reloads the action screen, and cancel cancels the dialog.
 */
package payment.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import mp.lib.model.Action;
import mp.lib.model.Action.ActionParam;

class CreateAccountClickListener implements View.OnClickListener {
    final PaymentDialog controller;

    CreateAccountClickListener(PaymentDialog controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        Action action;
        switch (v.getId()) {
            case 4: // confirm
                action = controller.getAction("create_account");
                if (action == null || controller.dialog == null) {
                    break;
                }
                // The email is only checked for being empty; its format is not checked here, and
                // it is sent untrimmed.
                EditText emailEdit = (EditText) controller.dialog.findViewById(1010);
                String email = emailEdit.getText().toString();
                if (TextUtils.isEmpty(email)) {
                    emailEdit.setError(Localizer.getString(emailEdit.getContext(), "cc_error_required"));
                    emailEdit.requestFocus();
                    break;
                }
                EditText passwordEdit = (EditText) controller.dialog.findViewById(1011);
                // Trimming comes before the checks, so "   " counts as empty and " abc " counts as
                // three characters.
                String password = passwordEdit.getText().toString().trim();
                if (TextUtils.isEmpty(password)) {
                    passwordEdit.setError(Localizer.getString(passwordEdit.getContext(), "cc_error_required"));
                    passwordEdit.requestFocus();
                    break;
                }
                // Length is measured after trimming: "abcdef" passes, while the five characters of
                // "abc12" fail.
                if (password.length() < 6) {
                    passwordEdit.setError(Localizer.getString(passwordEdit.getContext(), "cc_error_password_format"));
                    passwordEdit.requestFocus();
                    break;
                }
                EditText confirmEdit = (EditText) controller.dialog.findViewById(1012);
                // The confirmation is trimmed the same way as the password, so "secret1" matches
                // "secret1 ".
                String confirm = confirmEdit.getText().toString().trim();
                if (TextUtils.isEmpty(confirm)) {
                    confirmEdit.setError(Localizer.getString(confirmEdit.getContext(), "cc_error_required"));
                    confirmEdit.requestFocus();
                    break;
                }
                if (!password.equals(confirm)) {
                    confirmEdit.setError(Localizer.getString(confirmEdit.getContext(), "cc_error_password_mismatch"));
                    confirmEdit.requestFocus();
                    break;
                }
                action.addParam(new ActionParam("email", email, true, null));
                // The trimmed password is hashed and sent, so surrounding whitespace never
                // reaches the server.
                action.addParam(new ActionParam("password", PaymentDialog.sha1Hex(password), true, null));
                // Tracking happens only once every check has passed; failures here are not
                // tracked.
                controller.trackEvent("Confirm clicked");
                controller.pendingAction = "Create new Account displayed";
                controller.sendAction(action);
                break;
            case 6: // login link
                controller.trackEvent("Login clicked");
                controller.state = 1;
                controller.navigate("fortumo:dialog/action");
                break;
            case 5: // cancel
                if (controller.dialog != null) controller.dialog.cancel();
                break;
        }
    }
}
