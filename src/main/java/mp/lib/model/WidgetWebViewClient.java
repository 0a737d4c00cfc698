/*
 * Handles page events of the widget WebView for the activity: it removes dialog 0 when a page
 * finishes, passes sms: links to the system, and ends the activity with failure on a load error.
 */
package mp.lib.model;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import mobilepayment.Statistics;
import mobilepayment.MpActivity;
import payment.lib.Localizer;
import payment.lib.Logger;

final class WidgetWebViewClient extends WebViewClient {

	final MpActivity activity;

	WidgetWebViewClient(MpActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// Runs on every finished page load, so dialog 0 is removed as soon as any page in the
		// widget loads.
		activity.removeDialog(0);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// sms: links open through an ACTION_VIEW intent and are kept out of the WebView; every
		// other URL loads in place.
		if(url.startsWith("sms:")) {
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setData(Uri.parse(url));
			activity.startActivity(intent);
			return true;
		}
		return false;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Statistics.logEvent("Widget load failed");
		Logger.debug.warn("Received error: " + errorCode + " " + description);
		Toast.makeText(view.getContext(), Localizer.getString(view.getContext(), "fetching_fail_no_data", new String[0]), Toast.LENGTH_LONG).show();
		// A localized toast is shown first, then the activity finishes with failure, so one load
		// error ends the whole payment screen.
		activity.finishWithFailure();
	}

	public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
		Logger.debug.trace("UnhandledKeyEvent!");
	}
}
