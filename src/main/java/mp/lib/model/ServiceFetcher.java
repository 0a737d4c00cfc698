/*
 * Entry point for getting service info. fetch first checks connectivity. It then either answers at
 * once with Widget.createRequest, when Widget is initialized and the device is on mobile data
 * without Wi-Fi, or starts a CachingBundleServicePoller with a ServiceFetchListener, which adds
 * the cache fallback.
 */
package mp.lib.model;

import android.content.Context;
import android.text.TextUtils;

import payment.lib.CachingBundleServicePoller;
import payment.lib.ServiceException;
import payment.lib.TelephonyInfo;

public class ServiceFetcher implements ServiceInfoFetcher {
    private final Context appContext;
    final TelephonyInfo.CarrierInfo simInfo;
    OfflineFallbackServiceFetcher.FetchListener listener;

    public ServiceFetcher(Context context, OfflineFallbackServiceFetcher.FetchListener listener) {
    	// The same exception is thrown for a null context, despite the message.
    	if (listener == null || context == null) {
            throw new IllegalArgumentException("ServiceFetcherListener cannot be null");
        } else {
            this.appContext = context.getApplicationContext();
            this.listener = listener;
            // SIM info is read once here and used for every later fetch, including the cache
            // fallback.
            this.simInfo = TelephonyInfo.getCarrierInfo(this.appContext);
        }
    }

    @Override
    public void setListener(final OfflineFallbackServiceFetcher.FetchListener listener) {
        this.listener = listener;
    }

    @Override
    public void fetch(final Context context, final String serviceId, final String appSecret) {
        try {
            this.checkConnectivity(context, serviceId);
        } catch (ServiceException e) {
            // With no listener set, the connectivity error is dropped and fetch goes on.
            if (this.listener != null) {
                this.listener.onFetchFailed(e);
                return;
            }
        }

        if (Widget.initialized && !TelephonyInfo.isWifi(context) && TelephonyInfo.isMobileNetworkAvailable(context)) {
            if (this.listener != null) {
                this.listener.onFetchSucceeded(Widget.createRequest(serviceId, appSecret));
            }

        } else {
            (new CachingBundleServicePoller(context)).fetch(new ServiceFetchListener(this, context, serviceId, appSecret), serviceId, appSecret, this.simInfo);
        }
    }

    private void checkConnectivity(Context context, String serviceId) throws ServiceException {
        if (TelephonyInfo.isAirplaneModeOn(context)) {
            // Checked first, so airplane mode reports -72 even when a network is available.
            throw new ServiceException(true, -72, "Airplane mode is enabled.");
        } else {
            boolean noCachedVersion = TextUtils.isEmpty(CachedServiceInfoLoader.getCachedVersion(context, serviceId, TelephonyInfo.getCarrierInfo(context)));
            // Fails with -2 when there is no mobile network and either no Wi-Fi or no cached
            // version. For example, Wi-Fi with cached version "v1" passes, while Wi-Fi with
            // nothing cached fails.
            if (!TelephonyInfo.isMobileNetworkAvailable(context) && (!TelephonyInfo.isWifi(context) || noCachedVersion)) {
                throw new ServiceException(true, -2, "no data connection.");
            }
        }
    }
}
