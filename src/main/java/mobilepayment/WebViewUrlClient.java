package mobilepayment;

import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import payment.lib.Logger;

class WebViewUrlClient extends WebViewClient
{

    final MpActivity activity;

    WebViewUrlClient(MpActivity activity)
    {
        super();
        this.activity = activity;
    }

    /**
     * The match ignores case. Returning false always leaves the load to the WebView, even after
     * the terms dialog is shown.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        Logger.debug.debug("Url: " + url);
        if (url.equalsIgnoreCase("fortumo:dialog/terms")) {
            Dialog dialog = activity.createPaymentDialog(0xffffffff);
            dialog.setOnKeyListener(MpActivity.dialogKeyListener);
            dialog.show();
        }
        return false;
    }
}
