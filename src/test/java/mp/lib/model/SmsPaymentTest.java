package mp.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.telephony.SmsManager;

import billingserver.BillingServer;
import mobilepayment.PaymentHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.FileInputStream;
import java.util.concurrent.CopyOnWriteArrayList;

import payment.lib.ActionBuilder;
import payment.lib.PaymentStore;
import payment.lib.ServiceException;
import payment.lib.SmallXmlParser;

/** The premium SMS processor: the SMS it sends and how incoming SMS settle the payment. */
@RunWith(RobolectricTestRunner.class)
public class SmsPaymentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CopyOnWriteArrayList<PaymentMessage> done = new CopyOnWriteArrayList<>();
    private final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
    private ServiceInfo service;
    private SmsMessageProcessor processor;

    @Before
    public void setUp() throws Exception {
        // The same service XML the server uses, read from BillingServer.DATA.
        service = new SmallXmlParser(app, "salon-coins", "salon-secret")
                .parse(new FileInputStream(BillingServer.DATA + "/salon-coins.xml"));
        processor = new SmsMessageProcessor();
        processor.init(app, PaymentStore.getInstance(app));
        processor.setService(service);
        processor.setListener(new PaymentFlow.FlowCallback() {
            public void onPaymentProcessed(PaymentMessage payment) { done.add(payment); }
            public void onPaymentResult(CardStep step, PaymentMessage payment, int requestCode) { }
            public void onError(ServiceException error) { }
            public void onActionDialogBuilt(ActionBuilder builder) { }
        });
        sms.clearLastSentTextMessageParams();
    }

    private PaymentMessage start(int offer) {
        PaymentMessage payment = new PaymentMessage.Builder(service).withOfferIndex(offer).withUserId("u1")
                .withProduct("Gold Pack", 0).build();
        // Cleared so the wait ends only on this payment's SMS.
        sms.clearLastSentTextMessageParams();
        processor.startPayment(payment, null);
        assertTrue(PaymentHost.runUntil(null, () -> sms.getLastSentTextMessageParams() != null));
        return payment;
    }

    private int settle(PaymentMessage payment, String text) {
        PaymentHost.receiveSms("13013", text);
        assertTrue(PaymentHost.runUntil(null, () -> done.contains(payment)));
        return payment.getBillingStatus();
    }

    @Test
    public void smsBodyAndCodes() {
        // Multiplier 1.5 shows up as "m150" in the body and as credit amount "150".
        service.getOffer(0).setMultiplier(1.5);
        PaymentMessage payment = start(0);
        assertEquals("13013", sms.getLastSentTextMessageParams().getDestinationAddress());
        // "Gold Pack" is URL-encoded in the body; the request id sits between the product and the
        // price code.
        assertEquals("SALON salon-coins u1 null Gold%20Pack " + payment.getRequestId() + " P099 m150",
                sms.getLastSentTextMessageParams().getText());
        // For example, created at 1000 with message id 7, the request id is "1000a7".
        assertEquals(payment.getCreatedAt() + "a" + payment.getMessageId(), payment.getRequestId());
        // Five digits; the reference code is "e" plus five digits, different from the payment
        // code.
        assertTrue(payment.getPaymentCode().matches("\\d{5}"));
        assertTrue(payment.getReferenceCode().matches("e\\d{5}"));
        assertNotEquals(payment.getPaymentCode(), payment.getReferenceCode().substring(1));
        assertEquals("150", payment.getCreditAmount());
    }

    @Test
    public void incomingSmsConfirmsFailsOrAnswersTheOptIn() {
        PaymentMessage failed = start(0);
        // A failure SMS is matched by the payment's reference code.
        assertEquals(3, settle(failed, "Payment failed, ref " + failed.getReferenceCode()));

        // Offer 1 confirms on its own pattern instead of the payment code.
        service.getOffer(1).setConfirmPattern("Coins delivered");
        assertEquals(2, settle(start(1), "Coins delivered, enjoy!"));

        // Offer 2 needs an opt-in. Its status is 1 after the first SMS and 2 after "YES" goes to
        // 13014; billing still needs the payment code.
        PaymentMessage optIn = start(2);
        assertEquals(1, optIn.getOptinStatus());
        PaymentHost.receiveSms("13013", "Reply YES to buy 500 coins for 2.99 EUR");
        assertTrue(PaymentHost.runUntil(null, () -> "13014".equals(sms.getLastSentTextMessageParams().getDestinationAddress())));
        assertEquals("YES", sms.getLastSentTextMessageParams().getText());
        assertEquals(2, optIn.getOptinStatus());
        assertEquals(2, settle(optIn, "Thanks, code " + optIn.getPaymentCode()));
    }

    @Test
    public void eachSentReportNamesItsOwnPayment() {
        PaymentMessage first = start(0);
        PendingIntent firstReport = sms.getLastSentTextMessageParams().getSentIntent();
        start(1);
        // Starting a second payment must leave the first report's message id unchanged.
        assertEquals(first.getMessageId(), shadowOf(firstReport).getSavedIntent().getLongExtra("com.fortumo.android.extra.MESSAGE_ID", -1));
    }

    @Test
    public void anOptInCodeWithNoPendingEntryIsIgnored() {
        PendingPaymentQueue queue = new PendingPaymentQueue(app);
        // An empty code and a code with no pending entry both send no reply.
        queue.recordOptIn("", "Reply YES to buy 500 coins");
        queue.recordOptIn("Reply YES", "Reply YES to buy 500 coins");
        assertNull(sms.getLastSentTextMessageParams());
    }
}
