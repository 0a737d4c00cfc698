package mp.lib.model;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import payment.lib.Logger;

/** Passes the widget page's console messages to the SDK log. */
class WidgetChromeClient extends WebChromeClient {
    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        Logger.debug.debug("Widget: " + message.message() + " (" + message.sourceId() + ":" + message.lineNumber() + ")");
        // true marks the message handled, so the WebView does not log it as well.
        return true;
    }
}
