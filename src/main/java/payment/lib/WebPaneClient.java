/*
 * Intercepts WebView navigation: URLs starting with the custom scheme prefix go to the pane's
 * listener and are consumed, while other URLs, or any URL when no listener is set, load normally.
 */
package payment.lib;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class WebPaneClient extends WebViewClient {

    final WebPane pane;

    WebPaneClient(WebPane pane) {
        this.pane = pane;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.debug.info("Url: " + url);
        if (url.startsWith("fortumo:")) {
            if (pane.listener != null) {
                pane.listener.onUrl(url);
                return true;
            }
        }
        return false;
    }
}
