/*
 * Static entry points for the payment code, built on the shared PaymentStore database, a private
 * SharedPreferences file and service fetchers. The history and status queries open the store, may
 * sync with the server through PaymentHistoryTask, PaymentRequest or PaymentStatusPoller, read
 * PaymentMessage rows, and close the store in finally blocks. The preference setters save the
 * resource path and the broadcast flag that MpSMSReceiver checks. isSupportedOperator blocks on a
 * ResultHolder until notified or timed out, while fetchPaymentData starts a fetch and returns at
 * once.
 */
package mobilepayment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import payment.lib.Localizer;
import payment.lib.Logger;
import payment.lib.PaymentHistoryTask;
import payment.lib.PaymentRequest;
import payment.lib.PaymentStatusPoller;
import payment.lib.PaymentStore;
import payment.lib.PrefsUtils;
import payment.lib.ProductCodec;
import payment.lib.ServiceException;
import payment.lib.TelephonyInfo;
import mp.lib.model.BigXmlServiceLoader;
import mp.lib.model.CachedServiceInfoLoader;
import mp.lib.model.PaymentMessage;
import mp.lib.model.ServiceFetcher;
import mp.lib.model.ServiceInfo;

public final class MpUtils {

    private MpUtils() {
    }

    /**
     * The MESSAGE_STATUS_ values are the billing states stored on PaymentMessage and compared by
     * MpService, this class and the status queries.
     */
    public static final int MESSAGE_STATUS_NOT_SENT = 0;

    /**
     * Defines that that message in pending status.
     */
    public static final int MESSAGE_STATUS_PENDING = 1;

    /**
     * Defines that that message is successfully sent and billed.
     */
    public static final int MESSAGE_STATUS_BILLED = 2;

    /**
     * Marks a message whose billing failed; getPurchaseHistory skips such messages.
     */
    public static final int MESSAGE_STATUS_FAILED = 3;

    /**
     * Status 4 is kept by getPurchaseHistory because it is neither 0 nor 3.
     */
    public static final int MESSAGE_STATUS_USE_ALTERNATIVE_METHOD = 4;


    /**
     * Returns history of purchases.
     *
     * @param serviceId Service id.
     * @param serviceKey Service key.
     */
    public static List getPurchaseHistory(Context context, String serviceId, String serviceKey, int maxResults) {
        final PaymentStore store = PaymentStore.getInstance(context.getApplicationContext());
        final SQLiteDatabase db = store.getDatabase();

        // Synchronize payments from payment server.
        if (serviceId != null && serviceKey != null) {
            // The server sync runs only when both the id and the key are given; otherwise the list
            // comes only from local rows.
            PaymentHistoryTask task = new PaymentHistoryTask(context, serviceId, serviceKey,
                    TelephonyInfo.getUserId(context), TelephonyInfo.getAndroidId(context), db);
            task.fetchHistory(10000);
        }

        try {
            List payments = PaymentMessage.findPayable(db);

            List result = new ArrayList(payments.size());

            for (Object payment : payments) {
                PaymentMessage message = (PaymentMessage) payment;

                // Only not-sent and failed rows are skipped, so pending, billed and status 4 rows
                // can all appear in the history.
                if (message.getBillingStatus() == MESSAGE_STATUS_NOT_SENT || message.getBillingStatus() == MESSAGE_STATUS_FAILED) {
                    continue;
                }

                if (message.getServiceId() == null) {
                    continue;
                }

                // The match ignores case. A null serviceId matches nothing, and once maxResults
                // entries are collected later matches are skipped; a maxResults of 0 or less gives
                // an empty list.
                if (message.getServiceId().equalsIgnoreCase(serviceId) && result.size() < maxResults) {
                    result.add(new PaymentResponse(message));
                }

            }

            // Returning inside try still runs finally, so the store is closed on success as well
            // as on error.
            return result;
        } catch (Exception e) {
            Logger.debug.error("getPurchaseHistory", e);
        } finally {
            store.close();
        }

        // Reached only after an exception, which is logged instead of thrown.
        return Collections.emptyList();
    }

    /**
     * Defines where sdk should look for resources.
     */
    public static void setResourcePath(Context context, String path) {
        // Mode 0 is private to the app; readers must use the same file name and the same key
        // string exactly.
        SharedPreferences.Editor editor = context.getSharedPreferences("com.fortumo.android.PREFS", 0).edit();
        editor.putString("resouce_path", path);
        PrefsUtils.apply(editor);
        // reinitialize localizer
        Localizer.refresh(context);
    }

    /**
     * An unknown id throws IllegalArgumentException. A not-sent or pending message is first
     * refreshed through PaymentRequest, which can update the stored status before the response is
     * built.
     */
    public static PaymentResponse getPaymentResponse(Context context, long messageId) {
        final PaymentStore store = PaymentStore.getInstance(context.getApplicationContext());
        final SQLiteDatabase db = store.getDatabase();

        PaymentMessage message = null;

        try {
            message = PaymentMessage.findById(db, messageId);

            if (message == null) {
                throw new IllegalArgumentException("Message with id=" + messageId + " not found");
            }

            if (message.getBillingStatus() == MESSAGE_STATUS_NOT_SENT
                    || message.getBillingStatus() == MESSAGE_STATUS_PENDING) {
                PaymentRequest request = new PaymentRequest(context, db);
                request.start2(message);
            }

        } catch (Exception e) {
            // The throw for a missing row lands here too and is thrown again; errors raised after
            // the row was found are swallowed, and the response uses the message as it stands.
            if (message == null) {
                throw new IllegalArgumentException("Message with id=" + messageId + " not found");
            }
        } finally {
            store.close();
        }

        return message.toPaymentResponse();
    }


    /**
     * The product is encoded before the lookup; any exception, including a missing row, is
     * reported as NOT_SENT.
     */
    public static int getLocalNonConsumablePaymentStatus(Context context, String service, String product) {
        product = ProductCodec.encode(product);

        final PaymentStore store = PaymentStore.getInstance(context.getApplicationContext());
        final SQLiteDatabase db = store.getDatabase();
        try {
            return getPaymentStatus(context, db, service, product);

        } catch (Exception e) {
            return MESSAGE_STATUS_NOT_SENT;
        } finally {
            store.close();
        }
    }

    private static int getPaymentStatus(Context context, SQLiteDatabase db, String service, String product) {
        PaymentMessage message = PaymentMessage.findByProduct(db, service, product);

        if (message == null) {
            // Throwing lets each caller choose how a missing row is reported: the local query
            // turns it into NOT_SENT, and the remote path falls back to NOT_SENT after logging.
            throw new IllegalArgumentException("Message with product=" + product + " not found");
        }

        return message.getBillingStatus();
    }

    public static int getNonConsumablePaymentStatus(Context context, String serviceId, String serviceKey, String product) {
        product = ProductCodec.encode(product);

        int status = getLocalNonConsumablePaymentStatus(context, serviceId, product);

        // Only not-sent or pending results trigger a server poll; billed, failed and status 4 are
        // returned without network access.
        if (status == MESSAGE_STATUS_NOT_SENT || status == MESSAGE_STATUS_PENDING) {
            final PaymentStore store = PaymentStore.getInstance(context.getApplicationContext());
            final SQLiteDatabase db = store.getDatabase();

            try {
                PaymentStatusPoller poller = new PaymentStatusPoller(context, db);
                poller.poll(serviceId, serviceKey, product);
                return getPaymentStatus(context, db, serviceId, product);
            } catch (Exception e) {
                Logger.debug.error("Error while polling payments status.", e);
            } finally {
                store.close();
            }
            // Reached only when the poll or the re-read fails, so a payment that was pending
            // locally, for example, is reported as 0 if polling throws.
            status = MESSAGE_STATUS_NOT_SENT;
        }

        return status;
    }

    /**
     * Enables broadcasting of payment statuses.
     *
     * @param context    Caller context.
     * @param permission Permission stored for the payment broadcasts.
     */
    public static void enablePaymentBroadcast(Context context, String permission) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.fortumo.android.PREFS", 0).edit();
        editor.putBoolean("broadcast_enabled", true);
        editor.putString("broadcast_permission", permission);
        PrefsUtils.apply(editor);
    }

    public static boolean isPaymentBroadcastEnabled(Context context) {
        // Defaults to false, so broadcasts stay off until enablePaymentBroadcast has run.
        return context.getSharedPreferences("com.fortumo.android.PREFS", 0).getBoolean("broadcast_enabled", false);
    }

    /**
     * Indicates whether payments can be carried on current operator. Method will block
     * for up to 12 seconds.
     *
     * @param serviceId
     * @param serviceKey
     */
    public static boolean isSupportedOperator(Context context, String serviceId, String serviceKey) {
        // 12000L ms is the 12-second limit stated in the comment above.
        return isSupportedOperator(context, serviceId, serviceKey, 12000L);
    }

    public static boolean isSupportedOperator(Context context, String serviceId, String serviceKey, long timeoutMillis) {
        Statistics.startSession(context);

        Hashtable map = new Hashtable();
        map.put("service id", serviceId);
        map.put("timeout", String.valueOf(timeoutMillis));
        // The event records the timeout as requested, before the clamp below.
        Statistics.logEvent("isSupportedOperatorStarted", map);

        // success starts false, so a timeout without any signal returns false.
        final ResultHolder result = new ResultHolder(); // default value when timeout reached.
        // Values under one second are raised, so for example 500 becomes 1000 ms.
        if (timeoutMillis < 1000) {
            timeoutMillis = 1000;
        }

        // The holder is handed to the listener; the wait below ends early only if something
        // notifies on that same object.
        ServiceFetcher fetcher = new ServiceFetcher(context, new SupportedOperatorListener(result));
        fetcher.fetch(context, serviceId, serviceKey);

        synchronized (result) {
            try {
                // wait releases the monitor while waiting and returns after a notify or after
                // timeoutMillis. An interrupt restores the thread's interrupt flag and falls
                // through to return the current value.
                result.wait(timeoutMillis);
            } catch (InterruptedException e) {
                Logger.log("Interrupted");
                Thread.currentThread().interrupt();
            }
        }

        // The session is closed on every path, whether the fetch answered or timed out.
        Statistics.endSession(context);
        return result.success;
    }

    /**
     * Fetches all necessary information for payment.
     *
     * @param context    Caller context
     * @param serviceId  Id of the service that describes service used to receive payments.
     * @param serviceKey Key of the service
     */
    public static void fetchPaymentData(Context context, String serviceId, String serviceKey) {
        Statistics.startSession(context);
        Statistics.logEvent("fetchPaymentDataStart");

        ServiceFetcher fetcher = new ServiceFetcher(context, new FetchPaymentDataListener(context));
        // Returns as soon as the fetch is started; unlike isSupportedOperator, this method neither
        // waits nor ends the statistics session.
        fetcher.fetch(context, serviceId, serviceKey);
    }

    public static List getFetchedPriceData(Context ctx, String serviceId, String serviceKey) {
        ServiceInfo service;

        List result = new ArrayList();

        try {
            // The cached description is tried first; a ServiceException falls back to the XML
            // loader, and if that also fails the result is an empty list.
            CachedServiceInfoLoader loader = new CachedServiceInfoLoader(ctx, serviceId, serviceKey,
                    TelephonyInfo.getCarrierInfo(ctx));
            service = loader.loadCachedService();
        } catch (ServiceException e) {
            try {
                BigXmlServiceLoader loader = new BigXmlServiceLoader(ctx, serviceId, serviceKey);
                service = loader.loadServiceInfo(TelephonyInfo.getCarrierInfo(ctx));
            } catch (ServiceException ignored) {
                return Collections.emptyList();
            }
        }

        if (service != null) {
            int entryCount = service.getOfferCount();

            if (entryCount > 0) {
                for (int i = 0; i < entryCount; i++) {
                    // Each offer becomes amount, a space and currency; for example, an amount of
                    // 0.99 in EUR gives "0.99 EUR".
                    result.add(service.getOffer(i).getPriceAmount() + " " + service.getOffer(i).getPriceCurrency());
                }
            } else {
                return Collections.emptyList();
            }
        } else {
            return Collections.emptyList();
        }
        return result;
    }

    public static void setLoggingEnabled(boolean enabled) {
        Logger.setEnabled(enabled);
    }

    static class ResultHolder {
        /**
         * Volatile, so a value set by the listener on another thread is seen by the thread
         * returning from the wait in isSupportedOperator.
         */
        public volatile boolean success = false;

        private ResultHolder() {
        }
    }
}
