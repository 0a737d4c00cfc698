package payment.lib;

import mp.lib.model.BaseAction;
import mp.lib.model.PaymentFlow;
import mp.lib.model.PaymentMessage;
import mp.lib.model.ServiceInfo;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import payment.lib.InputPane;
import payment.lib.Pane;
import payment.lib.PaneDialog;

/**
 * Asks the user for the value of one parameter; a remembered value is offered.
 */
public class PromptAction extends BaseAction {
    private final String param;
    private final String pattern;
    private final String label;
    private final String errorLabel;
    private final String displayError;
    private final boolean remember;
    private final int inputType;

    /**
     * displayError is kept as text and only compared with "true" when the pane is built.
     */
    public PromptAction(String name, String param, String pattern, String label, String errorLabel,
            String displayError, boolean remember, int inputType) {
        super(name);
        this.param = param;
        this.pattern = pattern;
        this.label = label;
        this.errorLabel = errorLabel;
        this.displayError = displayError;
        this.remember = remember;
        this.inputType = inputType;
    }

    /**
     * Reads exactly the keys getBundle writes, so both must change together.
     */
    public PromptAction(Context context, ServiceInfo service, Bundle b) {
        super(b);
        param = b.getString(KEY + "PARAM");
        pattern = b.getString(KEY + "PATTERN");
        label = b.getString(KEY + "LABEL");
        errorLabel = b.getString(KEY + "ERROR_LABEL");
        displayError = b.getString(KEY + "DISPLAY_ERROR");
        // When absent, remember defaults to true and the input type to 1, matching the parse
        // defaults of an input pane.
        remember = b.getBoolean(KEY + "REMEMBER", true);
        inputType = b.getInt(KEY + "INPUT_TYPE", 1);
    }

    @Override
    protected String getType() {
        return "ui_prompt";
    }

    @Override
    public Bundle getBundle() {
        Bundle b = super.getBundle();
        b.putString(KEY + "PARAM", param);
        b.putString(KEY + "PATTERN", pattern);
        b.putString(KEY + "LABEL", label);
        b.putString(KEY + "ERROR_LABEL", errorLabel);
        b.putString(KEY + "DISPLAY_ERROR", displayError);
        b.putBoolean(KEY + "REMEMBER", remember);
        b.putInt(KEY + "INPUT_TYPE", inputType);
        return b;
    }

    @Override
    public void execute(ServiceInfo service, PaymentMessage payment, Map params, PaymentFlow.FlowCallback callback) {
        List<Pane> panes = new ArrayList<Pane>();
        // The error label is passed only when displayError is "true" in any letter case; otherwise
        // the pane gets null.
        panes.add(new InputPane(param, pattern, label, "true".equalsIgnoreCase(displayError) ? errorLabel : null,
                remember, inputType));
        // No title. When OK is pressed, the dialog adds the entered value to this action and sends
        // it.
        callback.onActionDialogBuilt(new PaneDialog(null, panes, this));
    }
}
