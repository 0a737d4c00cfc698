package mp.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;

import mobilepayment.MpActivity;
import mobilepayment.MpUtils;
import mobilepayment.PaymentHost;
import mobilepayment.PaymentTestBase;
import mp.lib.model.PaymentMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import payment.lib.PaymentStore;

/** M7: purchase history ids, non-consumable status, price data and logging as the game asks for them. */
public class PaymentDataTest extends PaymentTestBase {

    /** Buys the non-consumable "golden chair"; the operator hands its SMS to the billing server. */
    private PaymentMessage buyChair() {
        changeService("virtual_credits=\"true\"", "virtual_credits=\"false\"");
        MpBridge.MakePayment(false, 1.0, "Golden chair", 0, "0.99", "EUR", "golden chair", "salon-coins", "salon-secret", "yyynyyyyy");
        Robolectric.buildActivity(MpActivity.class, shadowOf(game).getNextStartedActivityForResult().intent).setup();
        assertTrue(PaymentHost.runUntil(service, () -> text(8) != null));
        PaymentMessage payment = pay();
        server.payments.receiveMo(sms().getLastSentTextMessageParams().getText());
        return payment;
    }

    @Test
    public void paidPurchaseComesBackFromTheBillingServer() {
        MpBridge.setLoggingEnabled("1");
        PaymentMessage payment = buyChair();
        server.markPaid(payment.getRequestId());
        assertEquals(1, MpUtils.getLocalNonConsumablePaymentStatus(game, "salon-coins", "golden chair"));
        assertEquals(2, MpUtils.getNonConsumablePaymentStatus(game, "salon-coins", "salon-secret", "golden chair"));

        PaymentStore.getInstance(game).getDatabase().delete("messages", null, null); // the game reinstalled
        String ids = MpBridge.getPurchaseHistoryIds("salon-coins", "salon-secret", 10);
        MpBridge.QueryPaymentResponse(Long.parseLong(ids));
        assertEquals(2, MpBridge.responseBillingStatus);
        assertEquals(payment.getRequestId(), MpBridge.responsePaymentCode);
        assertEquals("0.99", MpBridge.responsePriceAmount);
        assertEquals("0.99 EUR;1.99 EUR;2.99 EUR", MpBridge.getFetchedPriceDataJoined("salon-coins", "salon-secret"));
        assertTrue(ShadowLog.getLogsForTag("MpSdk").stream().anyMatch(l -> l.type == Log.DEBUG));
    }
}
