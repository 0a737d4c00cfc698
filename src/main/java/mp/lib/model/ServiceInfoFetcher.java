package mp.lib.model;

import android.content.Context;

/** Fetches a service description and reports it to the listener. */
public interface ServiceInfoFetcher {
    /**
     * Must be set before fetch.
     */
    void setListener(OfflineFallbackServiceFetcher.FetchListener listener);

    /**
     * The result arrives through the listener, not as a return value.
     */
    void fetch(Context context, String serviceId, String appSecret);
}
