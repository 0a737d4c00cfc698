/*
 * Handles clicks in the add-card dialog. On confirm it reads each card field the confirm step asks
 * for, checks it, encrypts the card fields when an encryptor is available, attaches them to the
 * action and sends it. Cancel cancels the dialog, and the state picker opens the state screen.
 * Field names, view ids and encryption flags are parallel arrays indexed together, so they must
 * keep the same length and order. Any failing field is marked, added to a space-separated list
 * used for tracking, and stops the action from being sent.
 */
package payment.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.braintreegateway.encryption.Braintree;

import mp.lib.model.Action;
import mp.lib.model.Action.ActionParam;
import mp.lib.model.CardStep;

class AddCardClickListener implements View.OnClickListener {
    final PaymentDialog controller;

    AddCardClickListener(PaymentDialog controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        Action action;
        switch (v.getId()) {
            case 4: // confirm
                action = controller.getAction("confirm");
                // Per-field params only exist on a CardStep, and every view is looked up in the
                // dialog, so both must be present before anything is read.
                if (action == null || controller.dialog == null || !(action instanceof CardStep)) {
                    break;
                }
                String[] names = {
                        "card_holder_name",
                        "card_number",
                        "card_expiration_date",
                        "card_cvv",
                        "card_holder_state",
                        "card_holder_zip",
                        "card_holder_zip_numeric",
                        "card_holder_city",
                        "card_holder_address"};
                // ids[i] belongs to names[i]. Both zip names read view 1007, so whichever one the
                // step requests is filled from the same field.
                int[] ids = {1001, 1002, 1003, 1004, 1005, 1007, 1007, 1006, 1008};
                // Only the first four entries (holder name, number, expiry, CVV) go through the
                // encryptor.
                boolean[] encrypt = {true, true, true, true, false, false, false, false, false};

                // Stays null when there is no encryption source, and then the flagged fields are
                // added as typed.
                Braintree braintree = null;
                if (controller.encryptionSource != null) {
                    braintree = controller.encryptionSource.getEncryptor();
                }

                // invalid gathers failing names, each followed by a space, e.g. "card_number
                // card_cvv ". Once error is true it stays true for the rest of the pass.
                String invalid = "";
                boolean error = false;
                for (int i = 0; i < names.length; i++) {
                    ActionParam param = ((CardStep) action).getParam(names[i]);
                    // Fields the step doesn't request are skipped and never added.
                    if (param != null) {
                        String text;
                        TextView view = (TextView) controller.dialog.findViewById(ids[i]);
                        if (ids[i] == 1005) {
                            // the state comes from a separate picker, not from the view
                            text = controller.getParam("__state__");
                            // An empty state value ends the whole loop, not just this field, so
                            // fields later in the arrays are not read or added.
                            if (text != null && text.equals("")) {
                                break;
                            }
                        } else {
                            // A missing view reads as empty text.
                            text = view != null ? view.getText().toString() : "";
                        }

                        // Number, expiry and CVV skip this empty check and always go to their own
                        // validators below. For any other field, an empty optional value is added
                        // as a null param, and an empty required value is marked as an error.
                        if (TextUtils.isEmpty(text) && ids[i] != 1003 && ids[i] != 1002 && ids[i] != 1004)
                            if (!param.isRequired()) {
                                action.addParam(new ActionParam(names[i], null, false, param.getPattern()));
                                continue;
                            } else {
                                if (view != null) {
                                    view.setError(Localizer.getString(view.getContext(), "cc_error_required"));
                                    // Only the first failing field of this pass gets focus.
                                    if (!error) {
                                        view.requestFocus();
                                    }
                                }
                                error = true;
                                invalid += names[i] + " ";
                                continue;
                            }

                        // the pattern check is skipped only for a field that already failed
                        boolean skip = false;
                        if (ids[i] == 1003) {
                            // !error is true only while no earlier field in this pass has failed,
                            // so the validators learn whether this is the first failure.
                            if (!controller.validateExpiry(view, !error)) {
                                skip = true;
                                error = true;
                                invalid += names[i] + " ";
                            }
                        } else if (ids[i] == 1002) {
                            if (controller.validateCardNumber(view, !error)) {
                                // Spaces are stripped only from a number that passed, and before
                                // it is encrypted.
                                text = text.replace(" ", "");
                            } else {
                                skip = true;
                                error = true;
                                invalid += names[i] + " ";
                            }
                        } else if (ids[i] == 1004) {
                            if (!controller.validateCvv(view, !error)) {
                                skip = true;
                                error = true;
                                invalid += names[i] + " ";
                            }
                        }

                        // A field that passes its own validator must still match the step's
                        // pattern.
                        if (!skip && !controller.validateRegex(view, param.getPattern(), !error)) {
                            error = true;
                            invalid += names[i] + " ";
                        }
                        if (encrypt[i]) {
                            if (braintree != null) {
                                text = braintree.encrypt(text);
                            }
                        }
                        // Failing fields are added as well; the action is simply not sent while
                        // error is true.
                        action.addParam(new ActionParam(names[i], text, param.isRequired(), param.getPattern()));
                    }
                }
                if (!error) {
                    controller.trackEvent("Confirm clicked");
                    // Assigned only on the success path, so a declined attempt leaves
                    // pendingAction as it was.
                    controller.pendingAction = "Add card displayed";
                    controller.sendAction(action);
                } else {
                    controller.trackEventWithFields("Add card declined", invalid);
                }
                break;
            case 5: // cancel
                // cancel(), unlike dismiss(), fires any OnCancelListener registered on the dialog.
                if (controller.dialog != null) controller.dialog.cancel();
                break;
            case 1005: // state picker
                controller.navigate("fortumo:dialog/state");
                break;
        }
    }
}
