/*
 * Bound service that runs payments through one PaymentFlow processor, chosen from the service
 * description in its start intent. handleCommand builds a ServiceInfo from the intent bundle,
 * replaces any earlier processor with a direct billing, card or SMS processor based on the service
 * type, and adds the carrier's mcc and mnc as parameters. In-process clients bind through
 * LocalBinder and then call processPayment, cancelPayment or checkNonConsumable. As the
 * processor's FlowCallback, the service posts results and errors to the main thread through
 * notifier objects. It also blocks the processor's thread in onActionDialogBuilt until
 * notifyResults or deliverResult signals waitLock.
 */
package mobilepayment;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Map;
import java.util.Set;

import payment.lib.ActionBuilder;
import payment.lib.Logger;
import payment.lib.PaymentRequest;
import payment.lib.PaymentStatusPoller;
import payment.lib.PaymentStore;
import payment.lib.ServiceException;
import payment.lib.TelephonyInfo;
import mp.lib.model.Action;
import mp.lib.model.CardStep;
import mp.lib.model.CreditCardProcessor;
import mp.lib.model.DirectBillingProcessor;
import mp.lib.model.PaymentFlow;
import mp.lib.model.PaymentMessage;
import mp.lib.model.PendingPaymentQueue;
import mp.lib.model.ServiceInfo;
import mp.lib.model.SmsMessageProcessor;

public class MpService extends Service implements PaymentFlow.FlowCallback {

    @SuppressWarnings("WeakerAccess")
    public class LocalBinder extends Binder {
        /**
         * @return An instance of the MpService service
         */
        public MpService getService() {
            // Returns the outer service instance, so a client bound in the same process calls its
            // public methods directly.
            return MpService.this;
        }
    }

    private final Binder binder = new LocalBinder();
    /**
     * Replaced by each handleCommand call that finds a bundle; cancelPayment reads its service
     * type, so a command must have arrived first.
     */
    ServiceInfo paymentInfo;
    /**
     * Bound to the main looper, so every notifier posted below runs on the UI thread, whichever
     * thread the processor calls back from.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    private PaymentFlow processor = null;
    PaymentFlow.FlowCallback listener = null;
    /**
     * Raw map passed unchanged to startPayment with every payment; it stays null until setExtras
     * is called.
     */
    Map extras = null;

    /**
     * Shared monitor that pairs the wait in onActionDialogBuilt with the notify calls in
     * notifyResults and deliverResult.
     */
    Object waitLock = new Object();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        Logger.debug.log("service.onCreate");
        super.onCreate();
    }

    public synchronized void setExtras(Map extras) {
        this.extras = extras;
    }

    public synchronized void setListener(PaymentFlow.FlowCallback l) {
        listener = l;
    }

    public PaymentFlow.FlowCallback getListener() {
        return listener;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // Not sticky: the system does not recreate the service after a kill unless start intents
        // are still pending.
        return Service.START_NOT_STICKY;
    }

    void handleCommand(Intent intent) {
        Logger.debug.log("service.handleCommand()");

        Bundle bundle = intent.getBundleExtra("com.fortumo.android.extra.SERVICE");

        // Without the bundle no ServiceInfo can be built, so paymentInfo and the current processor
        // stay as they were.
        if (bundle == null) {
            Logger.debug.warn("service bundle is null in handleCommand");
            return;
        }

        paymentInfo = new ServiceInfo(this, bundle);
        // A description with zero offers still replaces paymentInfo but leaves the existing
        // processor untouched.
        if (paymentInfo.getOfferCount() > 0) {
            // billing type 1 is direct carrier billing
            Logger.debug.log("Service is DCB? " + (paymentInfo.getServiceType() == 1));

            // Every command that has offers discards the old processor, so the null check below
            // always builds a fresh one.
            if (processor != null) {
                Logger.debug.info("handleCommand(): Removed old processor");
                releaseProcessor();
            }

            if (processor == null) {
                // Type 1 selects direct billing and type 4 the card processor; every other value
                // falls back to SMS, so type 2, for example, yields SmsMessageProcessor.
                if (paymentInfo.getServiceType() == 1) {
                    processor = new DirectBillingProcessor();
                } else if (paymentInfo.getServiceType() == 4) {
                    processor = new CreditCardProcessor();
                } else {
                    processor = new SmsMessageProcessor();
                }
                Logger.debug.log("payment processor: " + processor.getClass().getSimpleName());
                // The processor gets the shared store, then the service description, then this
                // service as its listener, so its callbacks reach the methods below.
                processor.init(this, PaymentStore.getInstance(getApplicationContext()));
                processor.setService(paymentInfo);
                processor.setListener(this);
            }

            // MCC and MNC of the current carrier
            TelephonyInfo.CarrierInfo info = TelephonyInfo.getCarrierInfo(MpService.this);
            // Carrier codes are added on every command that has offers, including when the
            // processor was just created.
            processor.addParameter("mcc", info.getMcc());
            processor.addParameter("mnc", info.getMnc());
        }
    }

    public void processPayment(PaymentMessage paymentMessage) {
        // Uses whatever processor the last handleCommand built; extras may still be null here.
        processor.startPayment(paymentMessage, extras);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug.log("service.onDestroy");

        // Releasing the processor shuts it down and detaches this service, so no callbacks target
        // it after destruction.
        releaseProcessor();
    }

    private void releaseProcessor() {
        if (processor != null) {
            processor.shutdown();
            processor.setListener(null);
            processor = null;
        }
    }

    public void cancelPayment(PaymentMessage message) {
        // The status change happens under the message's own monitor, so it does not interleave
        // with other code synchronized on the same message. Only direct billing and card payments
        // are reset to not sent; SMS payments keep their status.
        synchronized (message) {
            if (paymentInfo.getServiceType() == 1 ||
                    paymentInfo.getServiceType() == 4) {
                message.setBillingStatus(MpUtils.MESSAGE_STATUS_NOT_SENT);
            }
        }

        // requestStop is called only on the two processor types that define it. shutdown runs for
        // any type, but unlike releaseProcessor the reference and listener are kept.
        if (processor != null) {
            if (processor instanceof DirectBillingProcessor) {
                ((DirectBillingProcessor) processor).requestStop();
            } else if (processor instanceof CreditCardProcessor) {
                ((CreditCardProcessor) processor).requestStop();
            }
            processor.shutdown();
        }
    }

    @Override
    public void onPaymentProcessed(final PaymentMessage outgoingMessage) {
        Logger.debug.log("MpService : onPaymentProcessed");
        // The status is broadcast before the queue is rebuilt, so receivers see this payment's
        // outcome before any follow-up polling starts.
        outgoingMessage.broadcastStatus(MpService.this);

        // A fresh queue is rebuilt from storage after each processed payment, and
        // StatusUpdateService starts only while pending payments remain.
        PendingPaymentQueue queue = new PendingPaymentQueue(MpService.this);
        queue.rebuildQueue();
        if (queue.getPendingCount() > 0) {
            StatusUpdateService.start(MpService.this);
        }

        this.handler.post(new ProcessedPaymentNotifier(this, outgoingMessage));
    }

    /**
     * Looks in the local database first; if nothing is found there, it polls the server and reads
     * again. It returns true only when processLocalPayment accepts the payment it finds. The store
     * is closed on both paths before processLocalPayment runs, which reopens the store itself if
     * it needs it.
     */
    public boolean checkNonConsumable(String productId, String keyword, String serviceKey) {
        final PaymentStore store = PaymentStore.getInstance(getApplicationContext());
        final SQLiteDatabase db = store.getDatabase();

        Logger.debug.log("Asking local db about non-consumable purchase");
        // Look for the payment in the local database first
        final PaymentMessage localPayment = PaymentMessage.findByProduct(db, keyword, productId);

        if (localPayment != null) {
            Logger.debug.log("Non-consumable found in local db");
            store.close();
            return processLocalPayment(localPayment, true);
        } else {
            // Not found locally: ask the server about it
            Logger.debug.log("Asking server about non-consumable purchase");
            // The poller writes into the same database handle, so the second findByProduct sees
            // any payment the server reported; a null result still leads to false.
            new PaymentStatusPoller(this, db).poll(keyword, serviceKey, productId);
            final PaymentMessage paymentMessage = PaymentMessage.findByProduct(db, keyword, productId);

            store.close();

            return processLocalPayment(paymentMessage, false);
        }
    }

    private boolean processLocalPayment(PaymentMessage message, boolean fromLocal) {
        if (message != null) {
            if (message.getBillingStatus() == MpUtils.MESSAGE_STATUS_BILLED) {
                message.broadcastStatus(this);
                handler.post(new ProcessedPaymentNotifier(this, message));
                return true;
            } else if (message.getBillingStatus() == MpUtils.MESSAGE_STATUS_PENDING &&
                    (System.currentTimeMillis() - message.getCreatedAt()) < 3 * 60 * 60 * 1000) {
                final PaymentStore store = PaymentStore.getInstance(getApplicationContext());
                new PaymentRequest(this, store.getDatabase()).start2(message);
                // start2 may change the message's status, so it is read again: pending or billed
                // notifies the client and returns true, and any other status returns false.
                if (message.getBillingStatus() == MpUtils.MESSAGE_STATUS_PENDING
                        || message.getBillingStatus() == MpUtils.MESSAGE_STATUS_BILLED) {
                    store.close();
                    message.broadcastStatus(this);
                    handler.post(new ProcessedPaymentNotifier(this, message));
                    return true;
                } else {
                    store.close();
                }
            }
        }

        return false;
    }

    public void notifyResults(Map results) {
        Set keys = results.keySet();
        for (Object key : keys) {
            // Each key and value is cast to String and added as a processor parameter before the
            // waiting processor thread is woken.
            processor.addParameter((String) key, (String) results.get(key));
        }
        synchronized (waitLock) {
            // notify wakes one thread waiting on waitLock, such as the one blocked in
            // onActionDialogBuilt.
            waitLock.notify();
        }
    }

    public void deliverResult(Action action) {
        // The action is handed to the processor before the wake-up, so the waiting thread resumes
        // after the processor has it.
        processor.handleAction(action);
        synchronized (waitLock) {
            waitLock.notify();
        }
    }

    @Override
    public void onActionDialogBuilt(ActionBuilder builder) {
        // run in UI thread

        handler.post(new ActionDialogNotifier(this, builder));

        // wait for result

        synchronized (waitLock) {
            try {
                // Blocks the calling thread until notifyResults or deliverResult runs; an
                // interrupt also ends the wait, and the method then returns silently. Calling this
                // on the main thread would also block the dialog posted just above, since that
                // runs on the same looper.
                waitLock.wait();
            } catch (InterruptedException ignore) {
            }
        }
    }

    @Override
    public void onError(ServiceException error) {
        // Errors are posted to the main thread, like the other notifiers, so the processor's
        // thread is not held up.
        handler.post(new ErrorNotifier(this, error));
    }

    /**
     * Volatile, so the last status written by onPaymentResult is visible to other threads that
     * read this field.
     */
    volatile int status = MpUtils.MESSAGE_STATUS_NOT_SENT;

    private Object statusLock = new Object();

    @Override
    public void onPaymentResult(CardStep paymentStepInfo,
                                 PaymentMessage paymentMessage, final int status) {
        this.status = status;

        PaymentResultNotifier notifier = new PaymentResultNotifier(this, paymentMessage, paymentStepInfo, status);
        // This notifier is started directly rather than posted to handler, unlike the other
        // callbacks.
        notifier.start();
    }

}
