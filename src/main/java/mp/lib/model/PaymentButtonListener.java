package mp.lib.model;

import android.content.Context;

/** Fetches a service description and reports it to the listener. */
public interface PaymentButtonListener {
    void setListener(ServiceFetcher2.FetchListener listener);

    void fetch(Context context, String serviceId, String appSecret);
}
