/*
 * Starts a service fetch and chooses between a request built by Widget and a bundle poll with
 * fallbacks. setListener must be called before fetch, or fetch only logs a warning.
 */
package mp.lib.model;

import android.content.Context;

import java.io.IOException;

import payment.lib.CachingBundleServicePoller;
import payment.lib.Logger;
import payment.lib.ServiceException;
import payment.lib.TelephonyInfo;

public class OfflineFallbackServiceFetcher implements ServiceInfoFetcher {
	
	public interface FetchListener {
		void onFetchSucceeded(final ServiceInfo serviceInfo);
		void onFetchFailed(final IOException e);
	}

	FetchListener listener;

	@Override
	public void setListener(FetchListener listener) {
		this.listener = listener;
	}

	@Override
	public void fetch(Context context, String serviceId, String appSecret) {
		if (listener == null) {
			Logger.debug.warn("ServiceFetcher without listener!");
			return;
		}

		// Airplane mode is tested first, so it fails with code -72 before any of the online
		// checks.
		if(TelephonyInfo.isAirplaneModeOn(context)){
			listener.onFetchFailed(new ServiceException(true, -72, "Airplane mode is enabled."));
			return;
		}
		
		// If any of these four conditions holds, the fetch goes through CachingBundleServicePoller
		// with a FetchCallback. The listener gets Widget.createRequest directly only when Widget
		// is initialized, not blocked, online and not disabled.
		if (!Widget.initialized || TelephonyInfo.isWidgetBlocked(context) || !TelephonyInfo.isOnline(context) || TelephonyInfo.isWidgetDisabled()) {
			TelephonyInfo.CarrierInfo carrierInfo = TelephonyInfo.getCarrierInfo(context);
			new CachingBundleServicePoller(context).fetch(
					new FetchCallback(this, context, serviceId, appSecret, carrierInfo),
					serviceId, appSecret,
					carrierInfo);
		} else {
			listener.onFetchSucceeded(Widget.createRequest(serviceId, appSecret));
		}
	}

}
