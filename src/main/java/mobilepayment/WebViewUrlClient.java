package mobilepayment;

import android.app.Dialog;
import android.content.DialogInterface;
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
     * The match ignores case. The terms link opens the terms dialog and is kept from the WebView;
     * any other address is left to the WebView.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        Logger.debug.debug("Url: " + url);
        if (url.equalsIgnoreCase("fortumo:dialog/terms")) {
            Dialog dialog = activity.createPaymentDialog(DialogInterface.BUTTON_POSITIVE);
            dialog.setOnKeyListener(MpActivity.dialogKeyListener);
            dialog.show();
            return true;
        }
        return false;
    }
}
