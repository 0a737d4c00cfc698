package mp.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;

import mobilepayment.MpActivity;
import mobilepayment.MpUtils;
import mobilepayment.PaymentHost;
import mobilepayment.PaymentResponse;
import mobilepayment.PaymentTestBase;
import mp.lib.model.PaymentMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import payment.lib.PaymentStore;

/** Purchase history ids, non-consumable status, price data and logging as the game asks for them. */
public class PaymentDataTest extends PaymentTestBase {

    /** Buys the non-consumable "golden chair"; the operator hands its SMS to the billing server. */
    private PaymentMessage buyChair() {
        // The service is switched to virtual_credits="false" before the offer is fetched, so the
        // golden chair is bought as a non-consumable.
        changeService("virtual_credits=\"true\"", "virtual_credits=\"false\"");
        MpBridge.MakePayment(false, 1.0, "Golden chair", 0, "0.99", "EUR", "golden chair", "salon-coins", "salon-secret", "yyynyyyyy");
        Robolectric.buildActivity(MpActivity.class, shadowOf(game).getNextStartedActivityForResult().intent).setup();
        assertTrue(PaymentHost.runUntil(service, () -> text(8) != null));
        PaymentMessage payment = pay();
        // The server receives exactly the text the device sent; the payment stays pending until
        // markPaid.
        server.payments.receiveMo(sms().getLastSentTextMessageParams().getText());
        return payment;
    }

    @Test
    public void paidPurchaseComesBackFromTheBillingServer() {
        // Logging is a static switch; it is turned off again at the end so that later tests start
        // quiet.
        MpBridge.setLoggingEnabled("1");
        AtomicBoolean supported = new AtomicBoolean();
        // Unity calls this from its own thread; runUntil keeps the main looper turning until that
        // thread ends.
        Thread unity = new Thread(() -> supported.set(MpUtils.isSupportedOperator(game, "salon-coins", "salon-secret")));
        unity.start();
        assertTrue(PaymentHost.runUntil(null, () -> !unity.isAlive()));
        assertTrue(supported.get());
        PaymentMessage payment = buyChair();
        server.markPaid(payment.getRequestId());
        // The local store still says pending (1) while the server already reports paid (2).
        assertEquals(1, MpUtils.getLocalNonConsumablePaymentStatus(game, "salon-coins", "golden chair"));
        assertEquals(2, MpUtils.getNonConsumablePaymentStatus(game, "salon-coins", "salon-secret", "golden chair"));

        // Emptying the messages table leaves only the server's copy of the purchase.
        PaymentStore.getInstance(game).getDatabase().delete("messages", null, null); // the game reinstalled
        String ids = MpBridge.getPurchaseHistoryIds("salon-coins", "salon-secret", 10);
        // With a single purchase the joined ids are just one number, so they parse as a long.
        MpBridge.QueryPaymentResponse(Long.parseLong(ids));
        assertEquals(2, MpBridge.responseBillingStatus);
        assertEquals(payment.getRequestId(), MpBridge.responsePaymentCode);
        assertEquals("0.99", MpBridge.responsePriceAmount);
        // Each offer appears as "amount currency", and the offers are joined with ";".
        assertEquals("0.99 EUR;1.99 EUR;2.99 EUR", MpBridge.getFetchedPriceDataJoined("salon-coins", "salon-secret"));
        assertTrue(ShadowLog.getLogsForTag("MpSdk").stream().anyMatch(l -> l.type == Log.DEBUG));
        MpBridge.setLoggingEnabled("0");
    }

    @Test
    public void historyMergesTheServersPaymentsWithoutDuplicates() {
        PaymentMessage local = buyChair();
        server.markPaid(local.getRequestId());
        // A second payment that only the server knows about, under its own request id.
        server.payments.receiveMo("SALON salon-coins " + local.getUserId() + " null null 1a9 P199");
        List<PaymentResponse> first = MpUtils.getPurchaseHistory(game, "salon-coins", "salon-secret", 10);
        List<PaymentResponse> again = MpUtils.getPurchaseHistory(game, "salon-coins", "salon-secret", 10);
        assertEquals(2, first.size());
        // The server's newer payment comes first, and the local one keeps its message id.
        assertEquals("1.99", first.get(0).getPriceAmount()); // the server's, newest first
        assertEquals(local.getMessageId(), first.get(1).getMessageId());
        // A second call must return the same ids, so merging adds nothing twice.
        assertEquals(ids(first), ids(again));
        // A limit of 1 keeps only the newest entry.
        assertEquals(ids(first).subList(0, 1), ids(MpUtils.getPurchaseHistory(game, "salon-coins", "salon-secret", 1)));
        server.markPaid("1a9");
        // A payment known only from the server can still be looked up by the message id the
        // history gave it.
        assertEquals(2, MpUtils.getPaymentResponse(game, first.get(0).getMessageId()).getBillingStatus());
    }

    private static List<Long> ids(List<PaymentResponse> history) {
        return history.stream().map(PaymentResponse::getMessageId).collect(Collectors.toList());
    }

    @Test
    public void nonConsumableStatusIsLocalFirstThenTheServers() {
        // 0 means no payment for this product, 1 means pending locally, 2 means paid.
        assertEquals(0, MpUtils.getNonConsumablePaymentStatus(game, "salon-coins", "salon-secret", "golden chair"));
        PaymentMessage payment = buyChair();
        assertEquals(1, MpUtils.getNonConsumablePaymentStatus(game, "salon-coins", "salon-secret", "golden chair"));
        assertTrue(server.requests.contains("GET /api/in-app-payments/status.xml"));
        server.markPaid(payment.getRequestId());
        assertEquals(2, MpUtils.getNonConsumablePaymentStatus(game, "salon-coins", "salon-secret", "golden chair"));
        server.requests.clear();
        // Once the local store holds status 2, the answer comes without asking the server.
        assertEquals(2, MpUtils.getNonConsumablePaymentStatus(game, "salon-coins", "salon-secret", "golden chair"));
        assertEquals(2, MpUtils.getLocalNonConsumablePaymentStatus(game, "salon-coins", "golden chair"));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void priceDataComesFromTheFetchedServiceElseTheBundledFileElseNone() throws Exception {
        // An unknown service with no fetched or bundled copy gives an empty string.
        assertEquals("", MpBridge.getFetchedPriceDataJoined("other-service", "other-secret"));
        File bundled = new File(game.getFilesDir(), "sdk/xml/salon-coins.xml");
        bundled.getParentFile().mkdirs();
        Files.write(bundled.toPath(), ("<services><service version=\"1\" id=\"salon-coins\"><offer price_amount=\"1.49\" "
                + "price_currency=\"USD\" pricecode=\"P149\" credit_base=\"100\"/></service></services>").getBytes(StandardCharsets.UTF_8));
        // The resource path is the parent of xml/, that is filesDir/sdk for the file
        // filesDir/sdk/xml/salon-coins.xml.
        MpUtils.setResourcePath(game, bundled.getParentFile().getParent());
        assertEquals("1.49 USD", MpBridge.getFetchedPriceDataJoined("salon-coins", "salon-secret"));

        MpUtils.fetchPaymentData(game, "salon-coins", "salon-secret");
        // The fetch runs in the background; the server's upload count shows when it has finished.
        assertTrue(PaymentHost.runUntil(null, () -> server.payments.uploads.size() == 1));
        // Fetched offers take precedence over the bundled file.
        assertEquals("0.99 EUR;1.99 EUR;2.99 EUR", MpBridge.getFetchedPriceDataJoined("salon-coins", "salon-secret"));
    }
}
