package payment.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import mp.lib.model.PaymentMessage;

/**
 * Asks the server for this user's payments of one non-consumable product (encoded), stores the
 * ones not yet known and takes the server's status for known ones still pending, so that
 * PaymentMessage.findByProduct finds them. The answer has the payment history's form.
 */
public class PaymentStatusPoller extends UrlUtil {
    private final SQLiteDatabase database;

    public PaymentStatusPoller(Context context, SQLiteDatabase database) {
        super(context);
        this.database = database;
    }

    /** Blocking; one attempt. */
    public void poll(String serviceId, String serviceKey, String product) {
        UrlBuilder builder = new UrlBuilder(uriBuilder("https://api.payments.example/"));
        builder.appendPath("api");
        builder.appendPath("in-app-payments");
        builder.appendPath("status.xml");
        builder.addParam("service_id", serviceId);
        builder.addParam("user_id", TelephonyInfo.getUserId(context));
        builder.addParam("product", product);
        builder.sign(serviceKey);
        // Any response reaches onResponse before this returns.
        Response response = execute(new HttpRequest(builder.build().toString(), null, 1, 10000, 0));
        // A failed request is only logged, and the caller gets no result either way.
        if (response.error != null) {
            Logger.debug.warn("Product status poll failed", response.error);
        }
    }

    @Override
    protected void onResponse(Response response) throws IOException {
        // A non-200 answer leaves the database untouched.
        if (response.statusCode != HttpURLConnection.HTTP_OK) {
            Logger.debug.warn("Product status poll answered " + response.statusCode);
            return;
        }
        List<PaymentMessage> known = PaymentMessage.findPayable(database);
        for (PaymentMessage m : new PaymentHistoryParser().parse(response.stream)) {
            PaymentMessage stored = m;
            // Matched by request id. A known payment is saved in place of the parsed copy, so its
            // local fields stay.
            for (PaymentMessage k : known) {
                if (TextUtils.equals(k.getRequestId(), m.getRequestId())) {
                    stored = k;
                    // Only a pending status (1) is replaced. A settled local status is never
                    // overwritten.
                    if (k.getBillingStatus() == 1) {
                        k.setBillingStatus(m.getBillingStatus());
                    }
                }
            }
            stored.save(database);
        }
    }
}
