/*
 * Displays a fixed HTML snippet as styled text and saves only that text in its Bundle; it has no
 * parameter or value, is never remembered, and always validates.
 */
package payment.lib;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

public class TextPane extends Pane {

    public final String text;

    protected TextPane(String text) {
        this.text = text;
    }

    protected TextPane(Bundle bundle) {
        text = bundle.getString("com.fortumo.android.key.TEXT");
    }

    @Override
    public View createView(Context context, DialogFactory factory) {
        TextView textView = factory.createTextView();
        // Html.fromHtml turns tags such as <b> into text spans, so markup shows as formatting
        // rather than as literal text.
        Spanned span = Html.fromHtml(text);
        textView.setText(span);
        return textView;
    }

    @Override
    public Bundle collectState(View view) {
        //nothing to collect
        return toBundle();
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("com.fortumo.android.key.TEXT", text);
        return bundle;
    }

    @Override
    public String getParam() {
        // this pane doesn't carry any parameter.
        return null;
    }

    @Override
    public String getValue(View view) {
        // purely presentation pane, there is no value.
        return null;
    }

    @Override
    public boolean isRemembered() {
        return false;
    }

    @Override
    public boolean validate(View view) {
        return true;
    }
}
