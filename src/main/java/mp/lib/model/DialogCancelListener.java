/*
 * When the widget dialog is cancelled, tears down its WebView, shows dialog 0 and starts polling
 * for the payment's status. It shares a WidgetState with the bridge created in Widget.bindDialog.
 */
package mp.lib.model;

import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import mobilepayment.MpActivity;
import payment.lib.Logger;
import payment.lib.PaymentRequest;
import payment.lib.PaymentStore;

final class DialogCancelListener implements DialogInterface.OnCancelListener {

    final Widget.WidgetState widgetState;
    final MpActivity activity;
    final PaymentMessage payment;

    DialogCancelListener(Widget.WidgetState widgetState, MpActivity activity, PaymentMessage payment) {
        this.widgetState = widgetState;
        this.activity = activity;
        this.payment = payment;
    }

    public void onCancel(DialogInterface dialog) {
        
        // request is set below, so a second cancel of the same dialog does nothing.
        if(widgetState.request == null) {
            
            try {
                
                // The WebView carries id 1, set in Widget.createDialog. Teardown failures are only
                // logged, so polling still starts.
                WebView wv = (WebView)(((Dialog)dialog).findViewById(1));
                wv.setWebChromeClient(null);
                wv.setWebViewClient(null);
                wv.loadUrl("about:blank");
            }
            catch(Exception ex) {
                Logger.warn("Widget.onCancel", ex);
            }
            
            activity.showDialog(0);
            
            // The store and request are kept in the shared state, and CancelPaymentCallback
            // receives the polling result.
            this.widgetState.store = PaymentStore.getInstance(this.activity.getApplicationContext());
            this.widgetState.request = new PaymentRequest(this.activity, widgetState.store.getDatabase());
            
            this.widgetState.request.startPolling(payment, new CancelPaymentCallback(this), false, 1, true);
        }
    }
}
