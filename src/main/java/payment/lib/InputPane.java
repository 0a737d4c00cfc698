package payment.lib;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Pattern;

/** A labelled input field; the value must match the pattern, if there is one. */
public class InputPane extends Pane {
    private final String param;
    private final String pattern;
    private final String label;
    private final String errorLabel;
    private final boolean remember;
    private final int inputType;
    private String value;
    /**
     * Stays -1 until createView runs. Until then getValue finds no field and returns the stored
     * value.
     */
    private int fieldId = -1;

    public InputPane(String param, String pattern, String label, String errorLabel, boolean remember, int inputType) {
        this.param = param;
        this.pattern = pattern;
        this.label = label;
        this.errorLabel = errorLabel;
        this.remember = remember;
        this.inputType = inputType;
    }

    InputPane(Bundle b) {
        this(b.getString("param"), b.getString("pattern"), b.getString("label"), b.getString("error_label"),
                b.getBoolean("remember"), b.getInt("input_type"));
        // The main constructor takes no value, so the saved one is restored here.
        value = b.getString("value");
    }

    @Override
    public View createView(Context context, DialogFactory factory) {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        TextView text = factory.messageView();
        text.setText(label);
        ll.addView(text);
        EditText field = factory.inputField();
        // The id is kept so getValue and validate can find this field in the dialog view.
        field.setId(fieldId = PaneUtils.generateId());
        field.setInputType(inputType);
        // A value already entered wins. Otherwise a remembered param is prefilled from storage,
        // and any other field gets null.
        field.setText(value != null ? value : remember ? PaneUtils.getStoredValue(context, param) : null);
        ll.addView(field);
        return ll;
    }

    @Override
    public String getParam() {
        return param;
    }

    @Override
    public String getValue(View view) {
        TextView field = (TextView) view.findViewById(fieldId);
        return field == null ? value : field.getText().toString();
    }

    @Override
    public Bundle collectState(View view) {
        // The field's text goes into value first, so the bundle carries what was typed across a
        // restore.
        value = getValue(view);
        return toBundle();
    }

    @Override
    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("param", param);
        b.putString("pattern", pattern);
        b.putString("label", label);
        b.putString("error_label", errorLabel);
        b.putBoolean("remember", remember);
        b.putInt("input_type", inputType);
        b.putString("value", value);
        return b;
    }

    @Override
    public boolean validate(View view) {
        String v = getValue(view);
        // Empty is always invalid, even without a pattern. The pattern must match the whole value,
        // not just a part of it.
        boolean ok = !TextUtils.isEmpty(v) && (pattern == null || Pattern.compile(pattern).matcher(v).matches());
        TextView field = (TextView) view.findViewById(fieldId);
        // With no field there is nothing to mark, but the result still counts.
        if (!ok && field != null) {
            field.setError(errorLabel != null ? errorLabel : Localizer.getString(view.getContext(), "cc_error_regex_format"));
        }
        return ok;
    }

    @Override
    public boolean isRemembered() {
        return remember;
    }
}
