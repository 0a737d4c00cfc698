package mobilepayment;

import java.io.IOException;

import mp.lib.model.OfflineFallbackServiceFetcher;
import mp.lib.model.ServiceInfo;

/** The operator is supported when the service fetched for it has offers; wakes the waiting caller. */
class SupportedOperatorListener implements OfflineFallbackServiceFetcher.FetchListener {
    final MpUtils.ResultHolder result;

    SupportedOperatorListener(MpUtils.ResultHolder result) {
        this.result = result;
    }

    @Override
    public void onFetchSucceeded(ServiceInfo info) {
        synchronized (result) {
            // A service with zero offers counts as unsupported.
            result.success = info.getOfferCount() > 0;
            // notify must hold the monitor, hence the synchronized block.
            result.notify();
        }
    }

    @Override
    public void onFetchFailed(IOException e) {
        synchronized (result) {
            // Failure leaves success as it was and only wakes the waiting caller.
            result.notify();
        }
    }
}
