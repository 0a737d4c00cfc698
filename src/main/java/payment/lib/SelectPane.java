/*
 * Shows a dropdown of labelled options for one parameter, preselects a stored value for that
 * parameter when one matches, and checks the user's choice against an expected index. createView
 * builds the spinner and an optional hidden error text and records their generated ids in fields.
 * getValue, validate and collectState find those views by the same ids, so they need the view tree
 * that createView built. The pane's state round-trips through a Bundle using indexed label and
 * value keys.
 */
package payment.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import payment.lib.PaneUtils.Option;

public class SelectPane extends Pane {

    private String param;
    /**
     * Index to preselect; a matching stored value overwrites it in createView, and the spinner's
     * position overwrites it in collectState.
     */
    private int selected;
    /**
     * Index the user must pick for validate to pass; -1 turns validation off.
     */
    private int expected;
    private Option[] options;
    private String errorLabel;
    /**
     * Both view ids stay -1 until createView assigns generated ones.
     */
    private int spinnerId = -1;
    private int errorViewId = -1;
    private boolean remember;

    protected SelectPane(String param, Option[] options, int selected, int expected, String errorLabel, boolean remember) {
        this.param = param;
        this.options = options;
        this.selected = selected;
        this.expected = expected;
        this.errorLabel = errorLabel;
        this.remember = remember;
    }

    protected SelectPane(Bundle bundle) {
        param = bundle.getString("com.fortumo.android.key.PARAM");
        selected = bundle.getInt("com.fortumo.android.key.SELECTED");
        // A missing EXPECTED key defaults to -1, which disables validation; a missing COUNT gives
        // an empty options array.
        expected = bundle.getInt("com.fortumo.android.key.EXPECTED", -1);
        errorLabel = bundle.getString("com.fortumo.android.key.ERROR_LABEL");
        remember = bundle.getBoolean("com.fortumo.android.key.REMEMBER");

        int count = bundle.getInt("com.fortumo.android.key.COUNT");
        options = new Option[count];
        // Options are read back from indexed keys, matching toBundle; for example, COUNT 2 reads
        // LABEL0/VALUE0 and LABEL1/VALUE1.
        for (int ii = 0; ii < count; ii++) {
            options[ii] = new Option(bundle.getString("com.fortumo.android.key.LABEL" + ii),
                    bundle.getString("com.fortumo.android.key.VALUE" + ii));
        }
    }

    @Override
    public View createView(Context context, DialogFactory factory) {
        String value = PaneUtils.getStoredValue(context, param);
        Logger.log("stored valie: " + value);
        boolean noStoredValue = TextUtils.isEmpty(value);
        // The first option whose value equals the stored value wins: stored "b" with values "a"
        // and "b" sets selected to 1. With no match, selected keeps its earlier value.
        if (!noStoredValue) {
            for (int ii = 0; ii < options.length; ii++) {
                if (value.equals(options[ii].value)) {
                    selected = ii;
                    break;
                }
            }
        }

        LinearLayout ll = new LinearLayout(context);
        ll.setPadding(0, Localizer.dpToPx(context, 8.0F), 0, Localizer.dpToPx(context, 8.0F));

        Spinner spinner = factory.createSpinner();
        spinner.setId(spinnerId = PaneUtils.generateId());

        String[] labels = new String[options.length];
        for (int ii = 0; ii < labels.length; ii++) {
            labels[ii] = options[ii].label;
        }
        ArrayAdapter<String> adapter = new SpinnerAdapter(this, context, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // An out-of-range index such as -1 leaves the spinner on its default position.
        if (selected >= 0 && selected < options.length) {
            spinner.setSelection(selected);
        }

        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(spinner);

        // Without an error label no error view is created, errorViewId stays -1, and validate
        // always passes.
        if (errorLabel != null) {
            TextView errorView = new TextView(context);
            errorView.setTextColor(Color.RED);
            errorView.setText(errorLabel);
            errorView.setId(errorViewId = PaneUtils.generateId());
            errorView.setVisibility(View.GONE);
            ll.addView(errorView);
        }

        return ll;
    }

    @Override
    public String getParam() {
        return param;
    }

    @Override
    public String getValue(View view) {
        Spinner spinner = (Spinner) view.findViewById(spinnerId);
        if (spinner == null) {
            Logger.debug.error("SelectPane.getValue(View) : spinner isn't found");
            return null;
        }

        // Returns the chosen option's value, not its label.
        int selectedIndex = spinner.getSelectedItemPosition();
        return options[selectedIndex].value;
    }

    @Override
    public Bundle collectState(View view) {
        Spinner spinner = (Spinner) view.findViewById(spinnerId);
        if (spinner != null) {
            // Copies the spinner position back so the saved bundle restores the user's current
            // choice.
            selected = spinner.getSelectedItemPosition();
        }
        return toBundle();
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("com.fortumo.android.key.PARAM", param);
        bundle.putInt("com.fortumo.android.key.SELECTED", selected);
        bundle.putInt("com.fortumo.android.key.EXPECTED", expected);
        bundle.putString("com.fortumo.android.key.ERROR_LABEL", errorLabel);
        bundle.putBoolean("com.fortumo.android.key.REMEMBER", remember);
        bundle.putInt("com.fortumo.android.key.COUNT", options.length);
        for (int ii = 0; ii < options.length; ii++) {
            bundle.putString("com.fortumo.android.key.LABEL" + ii, options[ii].label);
            bundle.putString("com.fortumo.android.key.VALUE" + ii, options[ii].value);
        }
        return bundle;
    }

    @Override
    public boolean validate(View view) {
        Spinner spinner = (Spinner) view.findViewById(spinnerId);
        TextView errorView = (TextView) view.findViewById(errorViewId);
        // Validation is skipped when either view is missing, when no expected index is set, or
        // when the label is empty.
        if (errorView == null || spinner == null || expected == -1 || TextUtils.isEmpty(errorLabel)) {
            return true;
        }

        int selectedIndex = spinner.getSelectedItemPosition();
        // The error text is shown on a wrong choice and hidden again once the expected index is
        // picked.
        if (selectedIndex == expected) {
            errorView.setVisibility(View.GONE);
            return true;
        } else {
            errorView.setVisibility(View.VISIBLE);
            return false;
        }
    }

    @Override
    public boolean isRemembered() {
        return remember;
    }
}
