package mobilepayment;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mp.lib.model.OfflineFallbackServiceFetcher;
import mp.lib.model.ServiceInfo;

/** Records how a pre-fetch of the payment data ended and closes its statistics session. */
class FetchPaymentDataListener implements OfflineFallbackServiceFetcher.FetchListener {
    final Context context;

    FetchPaymentDataListener(Context context) {
        this.context = context;
    }

    @Override
    public void onFetchSucceeded(ServiceInfo info) {
        Statistics.logEvent("fetchPaymentDataSucceeded");
        // Both outcomes end the session, so it closes however the fetch ends.
        Statistics.endSession(context);
    }

    @Override
    public void onFetchFailed(IOException e) {
        Map<String, String> params = new HashMap<String, String>();
        // A null exception message is logged as the text "null".
        params.put("Reason", String.valueOf(e.getMessage()));
        Statistics.logEvent("fetchPaymentDataFailed", params);
        Statistics.endSession(context);
    }
}
