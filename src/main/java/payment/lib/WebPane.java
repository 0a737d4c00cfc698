/*
 * Renders an HTML snippet in a transparent WebView with JavaScript enabled and routes link clicks
 * through WebPaneClient to an optional listener; like TextPane, it has no parameter or value and
 * always validates.
 */
package payment.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class WebPane extends Pane {

    private String source;
    /**
     * Package-private so WebPaneClient can read it; it is not stored in the Bundle, so a pane
     * rebuilt from one needs setListener called again.
     */
    WebPaneListener listener;

    public WebPane(String source) {
        this.source = source;
    }

    public WebPane(Bundle bundle) {
        source = bundle.getString("com.fortumo.android.key.SOURCE");
    }

    @Override
    public View createView(Context context, DialogFactory factory) {
        WebView webView = new WebView(context);
        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        webView.setBackgroundColor(Color.TRANSPARENT);
        int color = context.getResources().getColor(android.R.color.primary_text_dark);
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        // The theme's primary dark text color becomes a font wrapper (white gives
        // rgb(255,255,255)), so the snippet's plain text uses that color.
        String colorStr = "<font color=" + "\"rgb(" + r + "," + g + "," + b + ")\">";
        webView.loadDataWithBaseURL("", colorStr + source + "</font>", "text/html", "UTF-8", "");
        webView.getSettings().setJavaScriptEnabled(true);
        WebPaneClient wpc = new WebPaneClient(this);
        webView.setWebViewClient(wpc);
        return webView;
    }

    public void setListener(WebPaneListener listener) {
        this.listener = listener;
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
    public Bundle collectState(View view) {
        //nothing to collect
        return toBundle();
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("com.fortumo.android.key.SOURCE", source);
        return bundle;
    }

    @Override
    public boolean validate(View view) {
        return true;
    }

    @Override
    public boolean isRemembered() {
        return false;
    }
}
