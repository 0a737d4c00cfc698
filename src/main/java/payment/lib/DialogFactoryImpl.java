package payment.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/** The dialogs, built in code on the activity's theme. */
public class DialogFactoryImpl implements DialogFactory {
    /**
     * Button ids by slot, in the order that DialogFactory documents: positive, neutral, cancel.
     */
    private static final int[] SLOT_IDS = {4, 6, 5};

    private final Activity activity;
    /**
     * Read when each dialog is built, so setFeature changes only dialogs created after the call.
     */
    private final Map<String, String> features = new HashMap<String, String>();

    public DialogFactoryImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void setFeature(String feature, String value) {
        features.put(feature, value);
    }

    @Override
    public boolean hasCancel() {
        // Without a hardware back key, a dialog needs a button of its own to be left.
        return !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    private int dp(float value) {
        return Localizer.dpToPx(activity, value);
    }

    @Override
    public Dialog createProgressDialog(String message) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        return dialog;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(12), dp(12), dp(12), dp(10));
        return layout;
    }

    private Button button(int id, String text, View.OnClickListener listener) {
        Button b = primaryButton();
        b.setId(id);
        b.setText(text);
        b.setOnClickListener(listener);
        return b;
    }

    /** The slot buttons in a row; FEATURE_REVERSE_BUTTON_ORDER puts them right to left. */
    private LinearLayout buttonRow(String[] texts, View.OnClickListener listener) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        // parseBoolean gives false for an unset feature, so buttons run left to right by default.
        boolean reverse = Boolean.parseBoolean(features.get(FEATURE_REVERSE_BUTTON_ORDER));
        // Texts past the three slots are ignored, and a null array gives an empty row.
        for (int i = 0; texts != null && i < texts.length && i < SLOT_IDS.length; i++) {
            if (texts[i] != null) {
                Button b = button(SLOT_IDS[i], texts[i], listener);
                if (reverse) {
                    // Each button goes in at the front, so slots 0, 1, 2 appear as 2, 1, 0.
                    row.addView(b, 0);
                } else {
                    row.addView(b);
                }
            }
        }
        return row;
    }

    private Dialog dialogWith(String title, View content) {
        Dialog dialog = newDialog();
        LinearLayout layout = column();
        if (title != null) {
            TextView t = titleView(true);
            t.setText(title);
            layout.addView(t);
        }
        layout.addView(content);
        // Not fixed size, so the whole column scrolls, buttons included.
        show(dialog, false, layout);
        return dialog;
    }

    @Override
    public Dialog createIconDialog(String title, Drawable icon, View.OnClickListener listener) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        if (icon != null) {
            ImageView image = new ImageView(activity);
            image.setImageDrawable(icon);
            header.addView(image, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        TextView message = messageView();
        // Id 8 is the offer text's id in the DialogFactory contract. Its text is not set here.
        message.setId(8);
        message.setPadding(dp(10), 0, 0, 0);
        header.addView(message);
        content.addView(header);
        // Button 7 is built empty and GONE, so it takes no space until it is made visible.
        Button more = button(7, "", listener);
        more.setVisibility(View.GONE);
        content.addView(more);
        // Accept gets id 4, terms gets id 6 and cancel gets id 5.
        content.addView(buttonRow(new String[] {Localizer.getString(activity, "accept_and_buy"),
                Localizer.getString(activity, "terms_and_conditions"), Localizer.getString(activity, "cancel")}, listener));
        String alt = features.get(FEATURE_ALT_BUTTON_TEXT);
        // isEmpty covers both an unset feature and an empty value, and either one leaves button 11
        // out.
        if (!TextUtils.isEmpty(alt)) {
            content.addView(button(11, alt, listener));
        }
        String footer = features.get(FEATURE_FOOTER_TEXT);
        if (!TextUtils.isEmpty(footer)) {
            TextView f = createTextView();
            // The footer feature is HTML, shown at a small 11sp size.
            f.setText(Html.fromHtml(footer));
            f.setTextSize(11);
            content.addView(f);
        }
        return dialogWith(title, content);
    }

    @Override
    public Dialog createCustomDialog(String title, String[] buttons, View content, View.OnClickListener listener) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(content);
        layout.addView(buttonRow(buttons, listener));
        return dialogWith(title, layout);
    }

    @Override
    public Dialog createOptionsDialog(String text, String[] buttons, View.OnClickListener listener) {
        TextView message = messageView();
        // A null text shows as empty and is never passed to Html.fromHtml.
        message.setText(text == null ? "" : Html.fromHtml(text));
        return createCustomDialog(null, buttons, message, listener);
    }

    @Override
    public Dialog createTextDialog(String text, DialogInterface.OnClickListener listener) {
        // Unlike the other dialogs, this one takes a DialogInterface listener for its single OK
        // button.
        return new AlertDialog.Builder(activity).setMessage(text)
                .setPositiveButton(Localizer.getString(activity, "ok"), listener).create();
    }

    @Override
    public Dialog buildDialog(String title, String text, String prefill, String hint, int inputType,
            String positive, String neutral, String cancel, View.OnClickListener listener) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (text != null) {
            TextView message = messageView();
            message.setText(text);
            layout.addView(message);
        }
        EditText input = inputField();
        input.setId(12);
        input.setText(prefill);
        input.setHint(hint);
        input.setInputType(inputType);
        layout.addView(input);
        // A null neutral or cancel text leaves that button out.
        layout.addView(buttonRow(new String[] {positive, neutral, cancel}, listener));
        return dialogWith(title, layout);
    }

    @Override
    public Dialog buildFooter(String html, String[] buttons, View.OnClickListener listener) {
        return createOptionsDialog(html, buttons, listener);
    }

    @Override
    public Dialog buildError(String message, View.OnClickListener listener) {
        TextView text = messageView();
        text.setText(message);
        // Only slot 0 has text, so the error shows one OK button with id 4.
        return createCustomDialog(null, new String[] {Localizer.getString(activity, "ok"), null, null}, text, listener);
    }

    @Override
    public Dialog newDialog() {
        Dialog dialog = new Dialog(activity);
        // Must come before setContentView, which show calls; requestWindowFeature fails once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void show(Dialog dialog, boolean fixedSize, View content) {
        if (fixedSize) {
            dialog.setContentView(content);
        } else {
            ScrollView scroll = new ScrollView(activity);
            // ScrollView takes a single child, so the content is wrapped whole.
            scroll.addView(content);
            dialog.setContentView(scroll);
        }
    }

    @Override
    public TextView titleView(boolean large) {
        TextView t = new TextView(activity);
        t.setTextSize(large ? 20 : 17);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    @Override
    public TextView messageView() {
        TextView t = new TextView(activity);
        t.setTextSize(15);
        return t;
    }

    @Override
    public TextView createTextView() {
        return new TextView(activity);
    }

    @Override
    public EditText inputField() {
        EditText e = new EditText(activity);
        e.setSingleLine(true);
        return e;
    }

    @Override
    public Button primaryButton() {
        Button b = new Button(activity);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        return b;
    }

    @Override
    public Button cancelButton() {
        return new Button(activity);
    }

    @Override
    public Button forgotButton() {
        Button b = new Button(activity);
        // Without a background, the button draws as plain text.
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setText(Localizer.getString(activity, "cc_password_forgot"));
        return b;
    }

    @Override
    public Button linkButton() {
        Button b = new Button(activity);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setTextColor(Color.rgb(0x33, 0x99, 0xff));
        return b;
    }

    @Override
    public Button stateButton() {
        Button b = new Button(activity);
        b.setText(Localizer.getString(activity, "cc_card_state"));
        return b;
    }

    @Override
    public Button choiceButton(String text, String detail) {
        Button b = new Button(activity);
        b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Both parts are HTML-encoded before the markup is added, so a '<' or '&' shows as typed.
        b.setText(detail == null ? text : Html.fromHtml(TextUtils.htmlEncode(text) + "<br/><small>" + TextUtils.htmlEncode(detail) + "</small>"));
        return b;
    }

    @Override
    public AutoCompleteTextView cityField() {
        AutoCompleteTextView a = new AutoCompleteTextView(activity);
        a.setSingleLine(true);
        a.setHint(Localizer.getString(activity, "cc_card_city"));
        return a;
    }

    @Override
    public Spinner createSpinner() {
        return new Spinner(activity);
    }
}
