/*
 * Receives the result of the online bundle fetch started by ServiceFetcher and forwards it to the
 * fetcher's current listener. A success passes straight through. On failure, the listed error
 * codes are forwarded unchanged. Other ServiceExceptions, and any other IOException (which is also
 * logged to statistics), fall back to the cached service through CachedServiceInfoLoader. Info
 * found in the cache is reported as a success.
 */
package mp.lib.model;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mobilepayment.Statistics;
import payment.lib.Logger;
import payment.lib.ServiceException;

class ServiceFetchListener implements OfflineFallbackServiceFetcher.FetchListener {
    final ServiceFetcher fetcher;
    final Context context;
    final String serviceId;
    final String appSecret;

    ServiceFetchListener(ServiceFetcher fetcher, Context context, String serviceId, String appSecret) {
        this.fetcher = fetcher;
        this.context = context;
        this.serviceId = serviceId;
        this.appSecret = appSecret;
    }

    @Override
    public void onFetchSucceeded(ServiceInfo info) {
        if (this.fetcher.listener != null) {
            this.fetcher.listener.onFetchSucceeded(info);
        }

    }

    @Override
    public void onFetchFailed(IOException e) {
        boolean isServiceException = e instanceof ServiceException;
        // Codes not in the list below, -2 among them, fall through to the cache fallback.
        if (isServiceException) {
            // These error codes are passed on directly without falling back to the cached service
            switch(((ServiceException)e).getCode()) {
                case -9:
                case 2:
                case 3:
                case 5:
                case 6:
                case 7:
                case 21:
                case 31:
                case 32:
                case 51:
                case 71:
                case 72:
                    // Returns whether or not a listener is set, so these codes never reach the
                    // cache.
                    if (this.fetcher.listener != null) {
                        this.fetcher.listener.onFetchFailed(e);
                        return;
                    }

                    return;
            }
        } else {
            Map eventParams = new HashMap();
            eventParams.put("Exception", e.getClass().toString());
            Statistics.logEvent("Fetching failed (not FortumoException)", eventParams);
            Logger.debug.info("onServiceFetchFailure: " + e.getClass().toString());
        }

        // Uses the SIM info the fetcher captured at construction, so the cache lookup matches the
        // carrier the fetch used.
        CachedServiceInfoLoader cachedServiceInfoLoader = new CachedServiceInfoLoader(this.context, this.serviceId, this.appSecret, this.fetcher.simInfo);
        ServiceInfo cachedInfo = null;

        try {
            cachedInfo = cachedServiceInfoLoader.loadCachedService();
        } catch (ServiceException cacheError) {
            // The cache's error replaces the original fetch error.
            if (this.fetcher.listener != null) {
                this.fetcher.listener.onFetchFailed(cacheError);
            }

            return;
        }

        if (cachedInfo != null) {
            if (this.fetcher.listener != null) {
                this.fetcher.listener.onFetchSucceeded(cachedInfo);
            }
        } else if (this.fetcher.listener != null) {
            // The cache gave null: code -2 is kept, and any other error becomes a generic -1. For
            // example, a non-ServiceException IOException followed by an unparsable cache ends as
            // -1.
            if (isServiceException && ((ServiceException)e).getCode() == -2) {
                this.fetcher.listener.onFetchFailed(e);
            } else {
                this.fetcher.listener.onFetchFailed(new ServiceException(true, -1, "Bundle fetch failed"));
            }
        }

    }
}
