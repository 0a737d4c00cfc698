/*
 * Asks the payment confirmation endpoint for the status of one PaymentMessage, parses the XML
 * reply, writes status and price changes back to the payment and its database row, and passes the
 * payment to a BillingStatusListener. startPolling stores the payment, listener and notifyAlways
 * in fields that onResponse and onComplete read later. onResponse returns normally in only two
 * cases: a final status already saved locally, or a final status seen at the phone tag. Every
 * other path ends in an IOException.
 */
package payment.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import mobilepayment.Statistics;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import mp.lib.model.PaymentMessage;

public class PaymentRequest extends UrlUtil {

	private SQLiteDatabase database = null;
    private PaymentMessage payment = null;
    private BillingStatusListener listener = null;
    /**
     * Set when a parsed status was applied and saved, or from outside through setFinalStatusSaved;
     * together with a local status of 2 or 3, it makes onResponse stop before parsing.
     */
    private boolean finalStatusSaved;
    /**
     * When true, parsing continues past the phone tag to read cost and currency, and onComplete
     * notifies the listener even after an error.
     */
    private boolean notifyAlways;

    public PaymentRequest(Context context, SQLiteDatabase database) {
        super(context);
        this.database = database;
        this.finalStatusSaved = false;
        this.notifyAlways = false;
    }

    public void start2(PaymentMessage payment) {
        // A single request with no listener, a timeout argument of 1 and notifyAlways off, so
        // status changes reach only the payment and the database.
        startPolling(payment, null, true, 1, false);
    }

    public void startPolling(PaymentMessage payment, BillingStatusListener listener, boolean singleRequest, int timeout, boolean notifyAlways) {
        // A null payment starts nothing and leaves the fields from any earlier call as they were.
        if (payment == null)
            return;
        this.payment = payment;
        this.listener = listener;
        this.notifyAlways = notifyAlways;
        String url = buildUrl();
        HttpRequest httpRequest = new HttpRequest(url, null, timeout, 5000, 5000);
        if (singleRequest) {
            execute(httpRequest);
        }
        else {
            executeAsync(httpRequest);
        }
    }

    @Override
    protected void onResponse(Response response) throws IOException {
        super.onResponse(response);
        // billing statuses 2 and 3 are final
        int billingStatus = payment.getBillingStatus();
        if (finalStatusSaved && (billingStatus == 2 ||
                                 billingStatus == 3)) {
            Logger.debug.info("Aborting BillingStatusPoller because of local final billing status (" + billingStatus + ")");
            return;
        }
        XmlPullParser parser;
        if (payment == null || response == null || response.statusCode != HttpURLConnection.HTTP_OK || response.stream == null)
            throw new IOException();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            parser = factory.newPullParser();
            parser.setInput(response.stream, null);
            int eventType = parser.getEventType();

            String status = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String startTag = parser.getName();
                    if (startTag.equalsIgnoreCase("status")) {
                        status = parser.nextText();
                        // These three replies are errors rather than states; the IOException is
                        // rethrown by the first catch instead of being logged.
                        if (status.equalsIgnoreCase("SECERR") ||
                            status.equalsIgnoreCase("NOREQ") ||
                            status.equalsIgnoreCase("NOTCONFIRMED")) {
                            // Throw an IOException on SECERR, NOREQ or NOTCONFIRMED status
                            throw new IOException();
                        }
                        if (billingStatus != 2) {
                            // The payment is saved and finalStatusSaved is set only when
                            // applyStatusText returns true.
                            if (payment.applyStatusText(status)) {
                                payment.update(database);
                                finalStatusSaved = true;
                            }
                        }
                    } else if (startTag.equalsIgnoreCase("phone")) {
                        String phoneNumber = parser.nextText();
                        if (!TextUtils.isEmpty(phoneNumber)) {
                            Statistics.setParam("phone number",phoneNumber);
                        }
                        // This check uses the current status, so a status tag earlier in the reply
                        // that moved the payment to 2 or 3 makes parsing end here with a normal
                        // return.
                        if (!notifyAlways &&
                            (payment.getBillingStatus() == 2 ||
                             payment.getBillingStatus() == 3)) {
                            Logger.debug.info("Aborting BillingStatusPoller because final status reached");
                            return;
                        }
                    } else if (notifyAlways) {
                        // Cost and currency are read only in notifyAlways mode, and each non-empty
                        // value is saved to the database right away.
                        if (startTag.equalsIgnoreCase("cost")) {
                            String priceText = parser.nextText();
                            if (!TextUtils.isEmpty(priceText)) {
                                payment.setPriceAmount(priceText);
                                payment.update(database);
                            }
                        } else if (startTag.equalsIgnoreCase("currency")) {
                            String currency = parser.nextText();
                            if (!TextUtils.isEmpty(currency)) {
                                payment.setPriceCurrency(currency);
                                payment.update(database);
                            }
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Parser errors and other non-IO errors are only logged; control then reaches the
            // final throw, so they still count as a failed response.
            Logger.log(e);
        } finally {
            if (response.stream != null) {
                response.stream.close();
            }
        }
        // no final status reached in this response
        throw new IOException();
    }

    @Override
    protected void onComplete(Response response) {
        try {
            // With notifyAlways off, an error suppresses the listener; with it on, the listener
            // gets the payment after every response, successful or not.
            if (!notifyAlways) {
                if (response.error != null)
                    return;
            }
            if (listener != null && payment != null) {
                listener.onStatus(payment);
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    private String buildUrl() {
        // The app id feeds only the signature segment and never appears as a path segment of its
        // own.
        String signature = concatParts(payment.getServiceId(), payment.getUserId(),
                                       payment.getRequestId(), payment.getAppId());

        Uri.Builder builder = uriBuilder("https://a.acmepay.example/");
        builder.appendPath("api");
        builder.appendPath("in-app-payments");
        builder.appendPath("confirm");
        builder.appendPath(payment.getServiceId());
        builder.appendPath(payment.getUserId());
        builder.appendPath(payment.getRequestId());
        builder.appendPath(signature);
        return builder.build().toString();
    }


    /**
     * Lets a caller mark that a final status is already stored, so the next response is ignored
     * before parsing when the payment's status is 2 or 3.
     */
    public void setFinalStatusSaved(boolean finalStatusSaved) {
        this.finalStatusSaved = finalStatusSaved;
    }

    /**
     * Receives the payment from onComplete, after the parse may have updated its fields.
     */
    public interface BillingStatusListener {
        void onStatus(PaymentMessage payment);
    }
}
