/*
 * A payment processor that sends the payment SMS on its own thread and listens both for incoming
 * SMS and for delivery reports of the sent message. onInit registers the two receivers on the
 * application context and onStop unregisters them, so the two calls come in pairs: a second onInit
 * before onStop only logs an error. The two match helpers test the text of a message against
 * fields of the PaymentMessage.
 */
package mp.lib.model;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import java.util.Map;

import mobilepayment.Statistics;
import payment.lib.Logger;
import payment.lib.SmsSender;

public class SmsMessageProcessor extends BasePaymentProcessor {

	volatile boolean started;
	private BroadcastReceiver smsReceiver = null;
	private BroadcastReceiver deliveryReceiver = null;

	@Override
	public void startPayment(PaymentMessage request, Map metadata) {
		super.startPayment(request, metadata);
		Logger.debug.info("SmsMessageProcessor send");
		// The send runs off the calling thread, and the thread is kept in actionThread.
		actionThread = new SmsSendThread(this, request);
		actionThread.start();
	}

	@Override
	public void onStop()
	{
		Logger.debug.info("SmsMessageProcessor unRegisterReceiver");
		// Unregistering a receiver that is not registered throws IllegalArgumentException, which
		// is only logged. Both fields are cleared in either case, so a later onInit can register
		// again.
		try {
			if(this.smsReceiver!=null)
				context.getApplicationContext().unregisterReceiver(smsReceiver);
			if(this.deliveryReceiver!=null)
				context.getApplicationContext().unregisterReceiver(deliveryReceiver);
		} catch (IllegalArgumentException iae) {
			Logger.debug.error("SmsMessageProcessor unRegisterReceiver", iae);
		}
		smsReceiver = null;
		deliveryReceiver = null;
	}

	@Override
	public void onInit()
	{
		Logger.debug.info("SmsMessageProcessorProcessor RegisterReceiver");
		if (smsReceiver == null && deliveryReceiver == null) {
			smsReceiver = new SmsReceiver(this);
			IntentFilter smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
			// With priority 999, this receiver is placed ahead of SMS receivers that have a lower
			// priority.
			smsFilter.setPriority(999);
			context.getApplicationContext().registerReceiver(smsReceiver, smsFilter);
			deliveryReceiver = new SmsSentReceiver(this);
			context.getApplicationContext().registerReceiver(deliveryReceiver, new IntentFilter("com.fortumo.android.intent.MESSAGE_DELIVERY"));
		} else {
			Logger.debug.error("Repeated call of SmsMessageProcessorProcessor.RegisterReceiver()");
		}
	}

	protected void sendDeliveryReport(PaymentMessage request) {
		String apkSource = Statistics.getApkSource(context);
		Intent intent = new Intent("com.fortumo.android.intent.MESSAGE_DELIVERY");
		intent.putExtra("com.fortumo.android.extra.MESSAGE_ID", request.getMessageId());
		// The message id, cast to int, is the request code, so each message id gets its own
		// PendingIntent. If the same id is used again, FLAG_UPDATE_CURRENT replaces the extras of
		// the earlier one.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, (int) request.getMessageId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		SmsSender.send(request.getShortcode(), request.describeWith(apkSource), pIntent, null);
	}

	/**
	 * True when the text contains the reference code, or contains the failed pattern if one is
	 * set; an empty failed pattern never matches.
	 */
	static boolean matchesPrimaryKey(String message, PaymentMessage request) {
		boolean successMatch = message.contains(request.getReferenceCode())
				|| (!TextUtils.isEmpty(request.getFailedPattern())
						&& message.contains(request.getFailedPattern()));
		return successMatch;
	}

	/**
	 * True when the text contains the payment code, or contains a confirm pattern that is not
	 * empty.
	 */
	final boolean matchesSecondaryKey(String message, PaymentMessage request) {
		boolean paymentCodeMatch = message.contains(request.getPaymentCode());
		boolean successPatternMatch = (!TextUtils.isEmpty(request.getConfirmPattern())
				&& message.contains(request.getConfirmPattern()));
		return paymentCodeMatch || successPatternMatch;
	}

	@Override
	public void onMessage(String address, String message) {
	}

}
