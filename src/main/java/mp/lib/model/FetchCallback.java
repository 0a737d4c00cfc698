/*
 * Handles the outcome of a service fetch started by OfflineFallbackServiceFetcher and passes a
 * result to that fetcher's listener. A success is passed on unchanged. A failure is either
 * reported directly or sent through fallbacks: first a stored service from
 * CachedServiceInfoLoader, then a BigXmlServiceLoader reserve when the cache loader throws code 4.
 * The listener is read from the owner at each callback, so the result goes to whichever listener
 * the owner holds at that moment.
 */
package mp.lib.model;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;

import mobilepayment.Statistics;
import payment.lib.Logger;
import payment.lib.ServiceException;
import payment.lib.TelephonyInfo;

/**
 * Keeps the fetch parameters so that the fallback loaders can be built with the same service id,
 * secret and carrier.
 */
class FetchCallback implements OfflineFallbackServiceFetcher.FetchListener {
	final OfflineFallbackServiceFetcher owner;
	final Context context;
	final TelephonyInfo.CarrierInfo carrierInfo;
	final String serviceId, appSecret;

	FetchCallback(OfflineFallbackServiceFetcher owner, Context context, String serviceId, String appSecret, TelephonyInfo.CarrierInfo carrierInfo) {
		this.owner = owner;
		this.context = context;
		this.serviceId = serviceId;
		this.appSecret = appSecret;
		this.carrierInfo = carrierInfo;
	}
	
	@Override
	public void onFetchSucceeded(ServiceInfo info) {
		if (owner.listener != null) {
			owner.listener.onFetchSucceeded(info);
		}
	}

	@Override
	public void onFetchFailed(IOException e) {
		// With no listener nothing is reported, and no fallback loader is built.
		if (owner.listener == null) {
			return;
		}

		if (e instanceof ServiceException) {
			int code = ((ServiceException) e).getCode();
			// A ServiceException with one of these codes ends the handling here, and any other
			// code falls through to the stored-data path below.
			switch (code) {
				case -9:
				case 51:
				case 1:
				case 2:
				case 3:
				case 5:
				case 6:
				case 7:
				case 31:
				case 32:
				case 71:
				case 72:
					// these errors are reported directly, without falling back to stored data
					owner.listener.onFetchFailed(e);
					return;
				default:
					break;
			}
		} else {
			// An exception that is not a ServiceException is logged with its class name and then
			// also tries the stored data.
			HashMap<String, String> par = new HashMap<String, String>();
			par.put("Exception", e.getClass().toString());
			Statistics.logEvent("Fetching failed (not FortumoException)", par);
			Logger.debug.warn("onServiceFetchFailure: " + e.getClass().toString());            
		}

		try {
			CachedServiceInfoLoader cacheLoader = new CachedServiceInfoLoader(context, serviceId, appSecret, carrierInfo);
			ServiceInfo cached = cacheLoader.loadCachedService();
			// The event is logged before the null check, so it is recorded even when nothing was
			// loaded.
			Statistics.logEvent("Fetching failed, using stored bundle");
			if (cached != null) {
				// A stored service of type 1 or 4 is refused while offline with code -74, and
				// every other case is delivered as a success.
				if ((cached.getServiceType() == 1 || cached.getServiceType() == 4)
						&& !TelephonyInfo.isOnline(context)) {
					owner.listener.onFetchFailed(
							new ServiceException(true, -74, "An internet connection is required to do the payment."));
				} else 
					owner.listener.onFetchSucceeded(cached);
			} else {
				// The stored service could not be read: the fetch's own failure stands.
				owner.listener.onFetchFailed(e);
			}
		} catch (ServiceException serviceException) {
			// Only code 4 from the cache loader leads to the reserve loader; any other code goes
			// to the listener unchanged.
			if (serviceException.getCode() == 4) {
				try {
					BigXmlServiceLoader reserve = new BigXmlServiceLoader(context, serviceId, appSecret);
					ServiceInfo reserveInfo = reserve.loadServiceInfo(
							carrierInfo);

					if (reserveInfo != null) {
						if(owner.listener != null) {
							owner.listener.onFetchSucceeded(reserveInfo);                                    
						}
					} else {
						// When the reserve yields nothing, lockBigXml runs before code -2 is
						// reported.
						reserve.lockBigXml();
						if (owner.listener != null) {
							owner.listener.onFetchFailed(
									new ServiceException(true, -2, "Offline xml is not valid or does not exist."));
						}
					}
				} catch (ServiceException reserveException) {
					if (owner.listener != null) {
						owner.listener.onFetchFailed(reserveException);
					}
				}
			} else if (owner.listener != null) {
				owner.listener.onFetchFailed(serviceException);
			}
		}
	}

}
