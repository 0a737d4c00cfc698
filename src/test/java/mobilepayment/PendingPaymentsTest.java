package mobilepayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import mp.lib.model.PaymentMessage;
import mp.lib.model.PendingPaymentQueue;
import mp.unity3d.PaymentStatusReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A payment the timer leaves pending is settled later by SMS or by the status service. */
public class PendingPaymentsTest extends PaymentTestBase {

    private PaymentMessage payPending(MpActivity activity) {
        PaymentMessage payment = pay();
        assertTrue(PaymentHost.runUntil(service, () -> shadowOf(activity).getResultIntent() != null));
        // Status 1 is the non-final result the timer leaves; assertSettled treats only 2 and 3 as
        // final.
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        assertEquals("Your payment is on its way. The coins arrive as soon as your operator confirms it.",
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, new PendingPaymentQueue(game).getPendingCount());
        return payment;
    }

    private String kept() {
        // The receiver appends "id," for each final payment, so an empty string means none has
        // settled yet.
        return game.getSharedPreferences(game.getPackageName(), 0).getString(PaymentStatusReceiver.PLAYER_PREFS_KEY, "");
    }

    @Test
    public void timerLeavesItPendingThenALateSmsConfirmsIt() {
        // A 1-second timeout runs out before any confirmation arrives, so the payment stays
        // pending.
        changeService("timeout=\"60\"", "timeout=\"1\"");
        PaymentMessage payment = payPending(openOffer());
        // The late SMS settles the payment only because it carries this payment's code.
        PaymentHost.receiveSms("13013", "Code " + payment.getPaymentCode() + ", thank you");
        assertTrue(PaymentHost.runUntil(null, () -> !kept().isEmpty()));
        assertEquals(payment.getMessageId() + ",", kept());
        assertEquals(0, new PendingPaymentQueue(game).getPendingCount());
    }

    @Test
    public void statusServiceWaitsWhileUnpaidThenSettlesWhenPaid() {
        changeService("timeout=\"60\"", "timeout=\"1\"");
        PaymentMessage payment = payPending(openOffer());
        StatusUpdateService status = Robolectric.buildService(StatusUpdateService.class).create().get();
        // The server has no result yet, so the payment stays pending and an alarm is set for the
        // next check.
        status.checkPending();
        assertEquals(1, pending().size());
        assertNotNull(shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        // Once the server reports the payment as paid, the next check settles it, removes it from
        // pending and broadcasts the id.
        server.markPaid(payment.getRequestId());
        status.checkPending();
        assertTrue(PaymentHost.runUntil(null, () -> !kept().isEmpty()));
        assertEquals(0, pending().size());
        assertEquals(payment.getMessageId() + ",", kept());
    }
}
