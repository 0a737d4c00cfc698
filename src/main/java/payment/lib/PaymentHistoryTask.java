/*
 * Asks the payment server for a user's payment history and stores each returned payment message
 * whose request id is not already among the payable messages in the local database. fetchHistory
 * builds and signs the request URL, then runs it through the inherited blocking execute. execute
 * calls onResponse before it returns, so parsing and saving are finished by the time fetchHistory
 * returns.
 */
package payment.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import mp.lib.model.PaymentMessage;

/**
 * Queries the payment service to retrieve payment history.
 */
public class PaymentHistoryTask extends UrlUtil {
	
	private SQLiteDatabase database;
	private String serviceId;
	private String androidId;
	private String serviceKey;
	private String userId;

	public PaymentHistoryTask(Context context, String serviceId,
			String serviceKey, String userId, String androidId, SQLiteDatabase database) {
		super(context);
		this.serviceId = serviceId;
		this.serviceKey = serviceKey;
		this.userId = userId;
		this.androidId = androidId;
		this.database = database;
	}

	/**
	 * Blocking call to retrieve payment history in current thread.
	 * 
	 * @param timeout
	 */
	public boolean fetchHistory(int timeout) {
		Uri.Builder urlBuilder = UrlUtil.uriBuilder("https://api.payments.example/");
		UrlBuilder builder = new UrlBuilder(urlBuilder);
		builder.appendPath("api");
		builder.appendPath("in-app-payments");
		builder.appendPath("history.xml");
		builder.addParam("service_id", serviceId);
		builder.addParam("user_id", userId);
		builder.addParam("android_id", androidId);
		builder.sign(serviceKey);
		
		// Retries of 1 with a retry delay of 0 means a single attempt: on the first IOException
		// execute sees 0 >= 1 - 1 and returns an error response without sleeping.
		HttpRequest request = new HttpRequest(builder.build().toString(), null, 1, timeout, 0);
		Response response = execute(request);
		// Only a transport failure yields status -1, so true means the server answered at all,
		// even with a non-200 status that onResponse merely logs.
		if(response != null && response.statusCode != -1) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected void onResponse(Response response) throws IOException {
		super.onResponse(response);
		if (response.statusCode == HttpURLConnection.HTTP_OK) {
			// The payable list is read once, before parsing, and every parsed message is checked
			// against it.
			List<PaymentMessage> payable = PaymentMessage.findPayable(database);
			PaymentHistoryParser parser = new PaymentHistoryParser();
			List<PaymentMessage> messages = parser.parse(response.stream);
			for (PaymentMessage message : messages) {
				if (!isDuplicate(payable, message)) {
					Logger.debug.debug("Added: " + message.getRequestId());
					message.save(database);
				}
			}
		} else {
			Logger.debug.error("Can't poll payment history", response.error);
		}
	}

	private boolean isDuplicate(List<PaymentMessage> payable,
			PaymentMessage message) {
		for (PaymentMessage m : payable) {
			// TextUtils.equals is null-safe, so two messages that both lack a request id also
			// count as duplicates.
			if (TextUtils.equals(m.getRequestId(), message.getRequestId())) {
				return true;
			}
		}
		return false;
	}
}
