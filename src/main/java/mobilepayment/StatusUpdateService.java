package mobilepayment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import mp.lib.model.PaymentMessage;
import mp.lib.model.PendingPaymentQueue;
import payment.lib.PaymentRequest;
import payment.lib.PaymentStore;

/**
 * Asks the billing server about the payments still pending. A payment that got its final status
 * is broadcast; while some stay pending, the next check is scheduled.
 */
public class StatusUpdateService extends Service {
    /** Time between two checks. */
    static final long INTERVAL_MILLIS = 15 * 60 * 1000L;

    /** Checks now. */
    public static void start(Context context) {
        context.startService(new Intent(context, StatusUpdateService.class));
    }

    /** Checks after the interval. */
    public static void schedule(Context context) {
        // Always request code 0 and the same intent, so a later schedule replaces the earlier
        // alarm rather than adding one.
        PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, StatusUpdateService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so a check due during sleep runs after it wakes. The
        // interval is 900000 ms.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + INTERVAL_MILLIS, pi);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkPending();
                // stopSelf(startId) only stops the service if no newer start arrived in the
                // meantime.
                stopSelf(startId);
            }
        }).start();
        // Not restarted if killed. Only an alarm set by schedule starts it again.
        return START_NOT_STICKY;
    }

    void checkPending() {
        PendingPaymentQueue queue = new PendingPaymentQueue(this);
        PaymentMessage[] pending = queue.getPendingPayments();
        PaymentStore store = PaymentStore.getInstance(getApplicationContext());
        SQLiteDatabase db = store.getDatabase();
        try {
            for (PaymentMessage message : pending) {
                // Only entries still pending are polled. Null entries are skipped.
                if (message != null && message.getBillingStatus() == MpUtils.MESSAGE_STATUS_PENDING) {
                    new PaymentRequest(this, db).start2(message);
                    // start2 is expected to update this message's status. Only a status that left
                    // pending is broadcast.
                    if (message.getBillingStatus() != MpUtils.MESSAGE_STATUS_PENDING) {
                        message.broadcastStatus(this);
                    }
                }
            }
        } finally {
            // Closed even if a poll throws.
            store.close();
        }
        // Rebuilt after the loop, so the count reflects the statuses just fetched.
        queue.rebuildQueue();
        if (queue.getPendingCount() > 0) {
            schedule(this);
        }
    }
}
