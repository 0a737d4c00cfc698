package mp.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import mobilepayment.MpActivity;
import mobilepayment.MpUtils;
import mobilepayment.PaymentHost;
import mobilepayment.PaymentTestBase;
import mp.lib.model.PaymentMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MpBridgeTest extends PaymentTestBase {

    @Test
    public void makePaymentShowsTheServicesOffer() {
        openOffer();
        // The offer text is read from the view with id 8 in the payment dialog that openOffer
        // leaves showing.
        assertEquals("Buy 250 coins, charged to your phone bill.", text(8));
        // The offer is fetched as a zip bundle named after the service id.
        assertTrue(server.requests.contains("GET /api/services/in-app-library/android/salon-coins.zip"));
    }

    @Test
    public void paidBySmsReachesTheResultTheReceiverAndUnity() {
        MpActivity activity = openOffer();
        PaymentMessage payment = pay();
        // The SMS text must match token by token: service id, user id, the literal null, the
        // product name, the request id, then the price code.
        assertEquals("13013", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("SALON salon-coins " + payment.getUserId() + " null coins " + payment.getRequestId() + " P199",
                sms().getLastSentTextMessageParams().getText());

        // The operator's reply must come from the same number the SMS went to and must carry the
        // payment code.
        PaymentHost.receiveSms("13013", "Thanks! Your code: " + payment.getPaymentCode());
        assertTrue(PaymentHost.runUntil(service, activity::isFinishing));
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Billing status 2 is what a settled payment reports through the result, the broadcast and
        // the bridge alike.
        assertEquals(2, result.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        assertEquals("250", result.getStringExtra(MpActivity.RESULT_CREDIT_AMOUNT));
        // The receiver keeps settled message ids in the app's own preferences, each one followed
        // by a comma.
        String kept = activity.getSharedPreferences(activity.getPackageName(), 0).getString(PaymentStatusReceiver.PLAYER_PREFS_KEY, "");
        assertEquals(payment.getMessageId() + ",", kept);

        MpBridge.QueryPaymentResponse(payment.getMessageId());
        assertEquals(2, MpBridge.responseBillingStatus);
        // The bridge reports the request id as its payment code, not the code from the operator's
        // SMS.
        assertEquals(payment.getRequestId(), MpBridge.responsePaymentCode);
        // Index 1 of a Unity message holds the name that the game scripts receive.
        assertEquals("NotifyResponseReady", UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[1]);
    }

    @Test
    public void statusPollSettlesThePaymentOnceTheServerMarksItPaidAndToastsTheDisplayString() {
        // The attribute is removed before the offer is fetched, so the payment below runs without
        // virtual credits.
        changeService(" virtual_credits=\"true\"", "");
        MpBridge.MakePayment(true, 1.0, "Chair -20% today", 0, "0.99", "EUR", "chair", "salon-coins", "salon-secret", "yyynyyyyy");
        MpActivity activity = Robolectric.buildActivity(MpActivity.class, shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(PaymentHost.runUntil(service, () -> text(8) != null));
        PaymentMessage payment = pay();
        // No operator SMS arrives here, so only the status poll can learn that the payment is
        // paid.
        server.markPaid(payment.getRequestId());
        assertTrue(PaymentHost.runUntil(service, activity::isFinishing));
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        // The toast joins the price amount, the currency and the display string passed to
        // MakePayment.
        assertEquals("Payment of 0.99 EUR was successful: Chair -20% today.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void flagsSayWhichValuesMakePaymentPasses() {
        // Each "n" in the flags leaves its value out of the intent; here the third, fifth and
        // seventh, so display string, price amount and product name arrive null.
        MpBridge.MakePayment(false, 2.0, "Gems", 7, "1.99", "USD", "gems", "salon-coins", "salon-secret", "nynynynyy");
        Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(0, intent.getIntExtra(MpActivity.EXTRA_PRODUCT_TYPE, -1));
        assertEquals(2.0, intent.getDoubleExtra(MpActivity.EXTRA_CREDITS_MULT, 0), 0);
        assertEquals(null, intent.getStringExtra(MpActivity.EXTRA_DISPLAY_STRING));
        assertEquals(7, intent.getIntExtra(MpActivity.EXTRA_ICON_RESOURCE_ID, -1));
        assertEquals(null, intent.getStringExtra(MpActivity.EXTRA_PRICE_AMOUNT));
        assertEquals("USD", intent.getStringExtra(MpActivity.EXTRA_PRICE_CURRENCY));
        assertEquals(null, intent.getStringExtra(MpActivity.EXTRA_PRODUCT_NAME));
        assertEquals("salon-secret", intent.getStringExtra(MpActivity.EXTRA_IN_APP_SECRET));
        assertTrue(MpUtils.isPaymentBroadcastEnabled(game));

        // With "yyyynnnnn" the product type becomes 1 even though the first argument is still
        // false, and the service id is left out.
        MpBridge.MakePayment(false, 1.0, "Gems", 0, "1.99", "USD", "gems", "salon-coins", "salon-secret", "yyyynnnnn");
        intent = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(1, intent.getIntExtra(MpActivity.EXTRA_PRODUCT_TYPE, -1));
        assertEquals(null, intent.getStringExtra(MpActivity.EXTRA_SERVICE_ID));
    }
}
