/*
 * Static entry points called from a Unity player. They start a payment from the current Unity
 * activity, copy a payment response into static fields, and join lists into strings.
 * QueryPaymentResponse fills the response fields and then sends NotifyResponseReady to MpInstance,
 * so the Unity side should read the fields after that message. The fields are shared, so each
 * query overwrites the one before it.
 */
package mp.unity3d;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import mobilepayment.MpUtils;
import mobilepayment.PaymentRequest;
import mobilepayment.PaymentResponse;

public class MpBridge {
	
	/**
	 * The request code passed to startActivityForResult for every payment.
	 */
	public static int requestCodeForPayment = 1;
	
	public static int responseBillingStatus;

	public static String responseCreditAmount;

	public static String responseCreditName;

	public static long responseDateTicks;

	public static long responseMessageId;

	public static String responsePaymentCode;

	public static String responsePriceAmount;

	public static String responsePriceCurrency;

	public static String responseProductName;

	public static String responseServiceId;

	public static String responseUserId;
	
	public static void MakePayment(boolean isConsumable, double creditsMultiplier, 
			String displayString, int icon, String priceAmount, 
			String priceCurrency, String productName, String serviceId, 
			String appSecret, String flags) {
		Activity activity = UnityPlayer.currentActivity;
		
		// When payment broadcasts are not enabled yet, they are enabled with a permission named
		// after the package; for example, package com.example.game gives
		// com.example.game.permissions.PAYMENT_BROADCAST.
		if(!MpUtils.isPaymentBroadcastEnabled(activity)){
			PackageManager pm = activity.getPackageManager();
		    
		    PackageInfo pi;
			try {
				pi = pm.getPackageInfo(activity.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				// If the package cannot look up its own info, the error is rethrown as an
				// unchecked exception and the payment call stops.
				throw new RuntimeException("Failed to set broadcast permission automatically", e);
			}
		    String permission = pi.packageName + ".permissions.PAYMENT_BROADCAST";
		    MpUtils.enablePaymentBroadcast(activity, permission);	
		}
		
		// each character of flags tells whether the matching value is set; 'n' skips it
		PaymentRequest.PaymentRequestBuilder builder = new PaymentRequest.PaymentRequestBuilder();
		// flags needs at least nine characters, or charAt throws; for example, "yynyyyyyy" leaves
		// only the display string unset.
		if (flags.charAt(0) != 'n') {
			builder.setConsumable(isConsumable);
		}
		if (flags.charAt(1) != 'n') {
			builder.setCreditsMultiplier(creditsMultiplier);
		}
		if (flags.charAt(2) != 'n') {
			builder.setDisplayString(displayString);
		}
		if (flags.charAt(3) != 'n') {
			builder.setIcon(icon);
		}
		if (flags.charAt(4) != 'n') {
			builder.setPriceAmount(priceAmount);
		}
		if (flags.charAt(5) != 'n') {
			builder.setPriceCurrency(priceCurrency);
		}
		if (flags.charAt(6) != 'n') {
			builder.setProductName(productName);
		}
		if (flags.charAt(7) != 'n') {
			builder.setService(serviceId, appSecret);
		}
		if (flags.charAt(8) != 'n') {
			builder.setService(serviceId, appSecret);
		}
		
		PaymentRequest request = builder.build();
		
		// The payment result comes back to this activity's onActivityResult under
		// requestCodeForPayment.
		activity.startActivityForResult(request.toIntent(activity), requestCodeForPayment);
	}
	
	public static void QueryPaymentResponse(long messageId) {
		Activity activity = UnityPlayer.currentActivity;
		PaymentResponse response = MpUtils.getPaymentResponse(activity, messageId);
		
		responseBillingStatus = response.getBillingStatus();
		responseCreditAmount = response.getCreditAmount();
		responseCreditName = response.getCreditName();
		// A null date is stored as 0; otherwise the value is milliseconds since the epoch.
		responseDateTicks = response.getDate()==null?0:response.getDate().getTime();
		responseMessageId = response.getMessageId();
		responsePaymentCode = response.getPaymentCode();
		responsePriceAmount = response.getPriceAmount();
		responsePriceCurrency = response.getPriceCurrency();
		responseProductName = response.getProductName();
		responseServiceId = response.getServiceId();
		responseUserId = response.getUserId();
		
		UnityPlayer.UnitySendMessage("MpInstance", "NotifyResponseReady", "");
	}

	public static void setLoggingEnabled(String isEnabledString) {
		// Only the exact string "1" turns logging on, and anything else turns it off.
		MpUtils.setLoggingEnabled(isEnabledString.equals("1"));
	}
	
	public static String getPurchaseHistoryIds(String serviceId,
			String serviceKey, int pageSize) {
		Activity activity = UnityPlayer.currentActivity;
		
		List<PaymentResponse> history = MpUtils.getPurchaseHistory(activity, serviceId, serviceKey, pageSize);
		StringBuilder builder = new StringBuilder();
		// Message ids are joined with commas and no trailing comma, so ids 5 and 9 give "5,9", and
		// an empty history gives an empty string.
		for (int i = 0; i < history.size(); i++) {
			PaymentResponse response = history.get(i);
			 
			builder.append(response.getMessageId());
			if(i != history.size() - 1)
				builder.append(',');
		}
		
		return builder.toString();
	}
	
	public static String getFetchedPriceDataJoined(
			String serviceId, String serviceKey) {
		Activity activity = UnityPlayer.currentActivity;
		
		List<String> fetchedPriceData = MpUtils.getFetchedPriceData(activity, serviceId, serviceKey);
		StringBuilder sBuilder = new StringBuilder();
		boolean first = true;
		// Items are joined with semicolons and no trailing one, so items a and b give "a;b".
		for (String item : fetchedPriceData) {
			if(first)
				first = false;
			else 
				sBuilder.append(";");
			sBuilder.append(item);
		}
		return sBuilder.toString();
	}
}
