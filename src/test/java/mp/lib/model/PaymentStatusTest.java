package mp.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import billingserver.BillingServer;
import mobilepayment.MpUtils;
import mp.unity3d.PaymentStatusReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import payment.lib.PaymentRequest;
import payment.lib.PaymentStore;
import payment.lib.UrlUtil;

/** Final statuses, the status poll, and the status broadcast with what PaymentStatusReceiver keeps. */
@RunWith(RobolectricTestRunner.class)
public class PaymentStatusTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SQLiteDatabase db = PaymentStore.getInstance(app).getDatabase();

    private PaymentMessage stored(int status) {
        // Fixed creation time 1000L; the payment is stored with the status given.
        PaymentMessage m = new PaymentMessage.Builder("salon-coins", "salon-secret", 1000L).withUserId("u1").build();
        m.setBillingStatus(status);
        m.save(db);
        return m;
    }

    @Test
    public void billedAndFailedAreFinalForTextAndPoll() throws Exception {
        PaymentMessage m = stored(0);
        // Status text is matched regardless of case; true means the status changed, here to 1.
        assertEquals(true, m.applyStatusText("notconfirmed"));
        assertEquals(1, m.getBillingStatus());
        m.applyStatusText("CONFIRMED");
        // Once the status is 2 it is final; BILLFAIL returns false and changes nothing.
        assertFalse(m.applyStatusText("BILLFAIL"));
        assertEquals(2, m.getBillingStatus());

        BillingServer server = BillingServer.start();
        UrlUtil.setCustomBaseUrl(server.url());
        try {
            PaymentMessage polled = stored(1);
            new PaymentRequest(app, db).start2(polled);
            // While the server has no result for the request, the poll leaves status 1.
            assertEquals(1, polled.getBillingStatus());
            server.markFailed(polled.getRequestId());
            new PaymentRequest(app, db).start2(polled);
            // The server reports failed first, then paid; the first final result, 3, is the one
            // kept.
            server.markPaid(polled.getRequestId());
            new PaymentRequest(app, db).start2(polled);
            // Read back from the database, so the saved record holds 3 as well as the object.
            assertEquals(3, PaymentMessage.findById(db, polled.getMessageId()).getBillingStatus());
        } finally {
            server.stop();
            UrlUtil.setCustomBaseUrl(null);
        }
    }

    private static void broadcast(PaymentMessage m) {
        m.broadcastStatus(RuntimeEnvironment.getApplication());
        // The broadcast reaches the receiver only when the main looper runs.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void receiverKeepsTheIdsOfBilledAndFailedPayments() {
        SharedPreferences kept = app.getSharedPreferences(app.getPackageName(), 0);
        PaymentMessage billed = stored(2);
        broadcast(billed);
        // Until enablePaymentBroadcast, even a billed payment leaves nothing in the list.
        assertEquals("", kept.getString(PaymentStatusReceiver.PLAYER_PREFS_KEY, ""));

        MpUtils.enablePaymentBroadcast(app, app.getPackageName() + ".permissions.PAYMENT_BROADCAST");
        // Status 1 is not kept. Broadcasting billed twice adds its id once, and ids stay in
        // broadcast order.
        broadcast(stored(1));
        broadcast(billed);
        broadcast(billed);
        PaymentMessage failed = stored(3);
        broadcast(failed);
        assertEquals(billed.getMessageId() + "," + failed.getMessageId() + ",",
                kept.getString(PaymentStatusReceiver.PLAYER_PREFS_KEY, ""));
    }
}
