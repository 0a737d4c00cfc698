/*
 * Shows a payment web page inside a dialog and connects it to the activity. createDialog builds a
 * transparent, title-less dialog with a JavaScript-enabled WebView and loads a URL carrying
 * payment, pricing, device and carrier details. bindDialog then attaches the JavaScript bridge,
 * the clients and the cancel listener to that dialog, finding the WebView again by id 1. The
 * bridge passes success, failure, close and send-SMS calls from the page back to the activity, and
 * saves the payment on success.
 */
package mp.lib.model;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Locale;

import mobilepayment.Statistics;
import mobilepayment.MpActivity;
import payment.lib.Logger;
import payment.lib.PaymentRequest;
import payment.lib.PaymentStore;
import payment.lib.SmsSender;
import payment.lib.TelephonyInfo;
import payment.lib.UrlBuilder;
import payment.lib.UrlUtil;

public class Widget {

	public static boolean initialized;

	/**
	 * Returns the dialog with the page already loading, but with no bridge or clients; bindDialog
	 * adds those afterwards.
	 */
	public static Dialog createDialog(Context context, PaymentMessage payment, String tcPrice, String tcCurrency, String appName, double multiplier, int fetchErrorCode) {

		Dialog d = new Dialog(context);
		Window window  = d.getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);

		// A new ARGB_8888 bitmap starts fully transparent, so this 1x1 image gives the dialog a
		// see-through background.
		window.setBackgroundDrawable(new android.graphics.drawable.BitmapDrawable(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)));
		
		WebView wv = new WebView(context);
		WebSettings s = wv.getSettings();
		s.setJavaScriptEnabled(true);
		s.setJavaScriptCanOpenWindowsAutomatically(true);
		
		enableDomStorage(wv);
		
		wv.setBackgroundColor(0);
		// Id 1 is how bindDialog and DialogCancelListener find this WebView again.
		wv.setId(1);
		wv.setPadding(0, 0, 0, 0);
		wv.setFocusable(true);
		// Returning false leaves touch handling to the WebView itself.
		wv.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		
		LinearLayout root = new LinearLayout(context);
		
		root.addView(wv, new ViewGroup.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
		d.setContentView(root, new ViewGroup.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
		root.setMinimumHeight(180);

		// hardware-accelerated window, while the WebView itself is drawn on a software layer
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
	             WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			enableSoftwareRendering(wv);
		}
		
		String url = buildUrl(context, payment, multiplier, payment.getPaymentCode(), tcPrice, tcCurrency, appName, fetchErrorCode);
		Logger.debug.trace(url);
		Statistics.logEvent("Starting to load widget");
		Statistics.setParam("widget", "true");
		wv.loadUrl(url);
		
		return d;
	}
	

	
	public static void bindDialog(Dialog d, PaymentMessage payment, MpActivity activity, ServiceInfo service) {

		// A fresh state is created for each binding, so the cancel listener and the bridge share
		// it for this dialog only.
		WidgetState state = new WidgetState();
		
		WebView wv = (WebView) d.findViewById(1);
		
		state.bridge = new FortumoAndroid(activity, service, payment, wv);
		wv.requestFocus();
	    // The page reaches the bridge through a JavaScript object named FortumoAndroid; only
	    // methods annotated with JavascriptInterface are exposed to it.
	    wv.addJavascriptInterface(state.bridge, "FortumoAndroid");

		// hide Widget on cancel
		d.setOnCancelListener(new DialogCancelListener(state, activity, payment));
		   
		wv.setWebChromeClient(new WidgetChromeClient());
		wv.setWebViewClient(new WidgetWebViewClient(activity));
	}

	

    public static ServiceInfo createRequest(String serviceId, String appSecret) {
        
        ServiceInfo r = new ServiceInfo(serviceId, appSecret);
        
        r.setServiceType(3);
        
        return r;
    }
    
    private static void enableDomStorage(WebView wv) {
    	// DOM storage is enabled only on API level ECLAIR_MR1 or later.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
    		wv.getSettings().setDomStorageEnabled(true);
    	}
	}
    private static void enableSoftwareRendering(View wv) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    		Logger.debug.trace("Software rendering enabled.");
    	}
    }
	
    /**
     * Adds parameters in a fixed order and leaves out empty optional ones: tc_price and
     * tc_currency only as a pair, display_string only with an app name, msisdn only when the
     * number is known, and channel_id only when non-null.
     */
    private static String buildUrl(Context context, PaymentMessage payment, double multiplier, String paymentCode, String tcPrice, String tcCurrency, String appName, int fetchErrorCode) {
        
        UrlBuilder url = new UrlBuilder(UrlUtil.uriBuilder("https://a.billing.example/"));

		url.appendPath("mobile_widget");
		url.appendPath(payment.getServiceId());
		url.addParam("service_id", payment.getServiceId());
		url.addParam("user_id", payment.getUserId());
        if (!TextUtils.isEmpty(tcPrice) && !TextUtils.isEmpty(tcCurrency)) {
            url.addParam("tc_price", tcPrice);
            url.addParam("tc_currency", tcCurrency);
        }
		url.addParam("product_name", payment.getProduct());
		if (!TextUtils.isEmpty(appName)) {
			url.addParam("display_string", appName);
		}

		// Uses Locale.US with two decimals, so 1.5 becomes "1.50" whatever the device locale.
		url.addParam("multiplier", String.format(Locale.US, "%.2f", multiplier));
		url.addParam("payment_code", paymentCode);
		// For example, fetchErrorCode 0 sends inapp=tablet, and 5 sends not_supported.
		url.addParam("inapp", classifyDevice(fetchErrorCode));
		TelephonyInfo.CarrierInfo ci = TelephonyInfo.getCarrierInfo(context);
		url.addParam("mnc", ci.getMnc());
		url.addParam("mcc", ci.getMcc());
        String msisdn = TelephonyInfo.getPhoneNumber(context);
        if (!TextUtils.isEmpty(msisdn)) {
		    url.addParam("msisdn", msisdn);
        }

		url.addParam("android", "9.1.2-u");

		// send the channel id only when one is set
		String channelId = Statistics.getApkSource(context);
		if (channelId != null) {
			url.addParam("channel_id", channelId); 
		}

		return url.build().toString();
    }
    
    /**
     * Each code falls into one of three labels; any code not listed, such as 1, gives "unknown".
     */
    public static String classifyDevice(int fetchErrorCode) {
    	        	
    	switch (fetchErrorCode) {
    	case -73:
    	case -71:
    	case -7:
    	case 0:
    		return "tablet";
    	case 51:
    	case 72:
    	case 5:
    	case 6:
    	case 7:
    	case 31:
    	case 32:
    		return "not_supported";
    	}
    	
    	return "unknown";
    }

	/**
	 * Holds the activity, service, payment and WebView of one dialog, and every JavaScript
	 * callback acts on these.
	 */
	public static class FortumoAndroid {
	
	    private final MpActivity activity;
	    private final ServiceInfo service;
	    private final PaymentMessage payment;
		final WebView webView;
	    
	    public FortumoAndroid(MpActivity activity, ServiceInfo service, PaymentMessage payment, WebView webView) {
	        super();
	        this.activity = activity;
	        this.service = service;
	        this.payment = payment;
	        this.webView = webView;
	    }

	    @android.webkit.JavascriptInterface
	    public void onSuccess(String messageId, String sentSms, String price, String currency, String credName) {
	    	Logger.debug.trace("FortumoAndroid.onSuccess");
	    	
			// track price and currency
	    	HashMap<String, String> params = new HashMap<String, String>();
	    	params.put("price", price);
	    	params.put("currency", currency);
	    	
			Statistics.logEvent("Widget payment succesful", params);
	    	
	    	Logger.debug.trace("\tid: " + messageId);
	    	Logger.debug.trace("\tamount: " + sentSms);
	    	Logger.debug.trace("\tprice: " + price);
	    	Logger.debug.trace("\tcurrency: " + currency);
	    	Logger.debug.trace("\tcredit_name: " + credName);
	    	
	    	// set credit name and credits
	    	
	    	if (!TextUtils.isEmpty(credName) && !"undefined".equals(credName) && !"1".equals(sentSms)) {
	    		// Credits are recorded only when the page sent a real credit name (not
	    		// "undefined") and an amount other than "1"; for example, sentSms "100" with
	    		// credName "coins" turns on virtual credits.
	    		service.setVirtualCredits(true);
	    		service.getOffer(0).setCreditName(credName);
	    		payment.setCreditName(credName);
	    		payment.setCreditAmount(sentSms);
	    	}
	    	
	    	// set price and currency 
	    	payment.setPriceCurrency(currency);
	    	payment.setPriceAmount(price);
	    	// Status 2 is saved before broadcastStatus and onPaymentProcessed run.
	    	payment.setBillingStatus(2);
	    	PaymentStore store = PaymentStore.getInstance(activity.getApplicationContext());
	    	SQLiteDatabase d = store.getDatabase();
	    	payment.save(d);
	    	store.close();
	    	
	    	payment.broadcastStatus(activity);
	    	
	    	// remove widget
	    	activity.removeDialog(13);
	    	activity.onPaymentProcessed(payment);
	    	// called from the JavaScript thread, so the teardown runs on the UI thread
	    	dismissOnUiThread();
	    }
	
	    @android.webkit.JavascriptInterface
	    public void onFailed() {
	    	Logger.debug.trace("FortumoAndroid.onFailed");
			Statistics.logEvent("Widget payment failed");
	    	activity.removeDialog(13);
	    	// called from the JavaScript thread, so the teardown runs on the UI thread
	    	dismissOnUiThread();
	    	// The cancel comes after the teardown is queued; the WebView clears later on the UI
	    	// thread.
	    	activity.cancelPayment();
	    }

	    @android.webkit.JavascriptInterface
	    public boolean sendSms(String receiver, String smsText) {
	        Logger.debug.trace("FortumoAndroid.sendSms");
	        // Returns false without sending when the receiver or the text is null, or when the
	        // receiver is empty; empty text is allowed.
	        if(receiver == null || smsText == null || receiver.length() == 0) {
	            Logger.warn("Required parameters are empty");
	            return false;
	        }
	        // Check permissions
	        if (activity.checkCallingOrSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
	            Logger.warn("Required permission \"" + Manifest.permission.SEND_SMS + "\" is NOT granted.");
	            return false;
	        }
	        TelephonyInfo.CarrierInfo ci = TelephonyInfo.getCarrierInfo(activity);
	        // Refuses only when both mcc and mnc read "0"; if just one of them is "0", the send
	        // goes ahead.
	        if (ci.getMnc().equals("0") && ci.getMcc().equals("0")) {
                Logger.error("Cannot send SMS. No mcc/mnc");
                return false;
            }
	        SmsSender.send(receiver, smsText, null, null);
	        // true means the send was requested; no delivery result goes back to the page.
	        return true;
	    }

	    @android.webkit.JavascriptInterface
	    public void onClose() {
	        Logger.debug.trace("FortumoAndroid.onClose");
	        activity.removeDialog(13);
	        dismissOnUiThread();
	        activity.cancelPayment();
	    }
	
	    /**
	     * The clients are cleared before about:blank loads, so the blank page reaches none of the
	     * widget's callbacks.
	     */
	    private void dismissOnUiThread() {
	
			Logger.debug.trace("Widget downing tear.");
	
			activity.runOnUiThread(new Runnable() {
	
				public void run() {
					// release the WebView's clients and content
					webView.setWebViewClient(null);
					webView.setWebChromeClient(null);
					webView.loadUrl("about:blank");
					Logger.debug.trace("One tear for WebView");
				}
			});
		}
	}
	
	/**
	 * Per-dialog holder: bindDialog sets the bridge, and DialogCancelListener sets the request and
	 * store on the first cancel. A non-null request marks that polling has started.
	 */
	static class WidgetState {
		
		FortumoAndroid bridge;
		PaymentRequest request;
		PaymentStore store;
	}
}
