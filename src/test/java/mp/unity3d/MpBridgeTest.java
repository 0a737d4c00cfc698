package mp.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.TextView;

import billingserver.BillingServer;
import com.unity3d.player.UnityPlayer;
import mobilepayment.MpActivity;
import mobilepayment.MpService;
import mobilepayment.PaymentHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowDialog;

import mp.lib.model.PaymentMessage;
import payment.lib.PaymentStore;
import payment.lib.UrlUtil;

@RunWith(RobolectricTestRunner.class)
public class MpBridgeTest {
    private BillingServer server;
    private Activity game;
    private MpService service;

    @Before
    public void setUp() throws Exception {
        server = BillingServer.start();
        UrlUtil.setCustomBaseUrl(server.url());
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        UnityPlayer.messages.clear();
        service = PaymentHost.bindMpService();
    }

    @After
    public void tearDown() {
        server.stop();
        UrlUtil.setCustomBaseUrl(null);
    }

    private MpActivity makePayment() {
        MpBridge.MakePayment(true, 1.0, "Salon coins", 0, "0.99", "EUR", "coins", "salon-coins", "salon-secret", "yyynyyyyy");
        Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
        MpActivity activity = Robolectric.buildActivity(MpActivity.class, intent).setup().get();
        assertTrue(PaymentHost.runUntil(service, () -> offerText() != null));
        return activity;
    }

    private static String offerText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null || !d.isShowing() ? null : (TextView) d.findViewById(8);
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void makePaymentShowsTheServicesOffer() {
        makePayment();
        assertEquals("Buy 250 coins, charged to your phone bill.", offerText());
        assertTrue(server.requests.contains("GET /api/services/in-app-library/android/salon-coins.zip"));
    }

    @Test
    public void paidBySmsReachesTheResultTheReceiverAndUnity() {
        MpActivity activity = makePayment();
        ShadowDialog.getLatestDialog().findViewById(4).performClick();
        assertTrue(PaymentHost.runUntil(service, () -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null));
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        PaymentMessage payment = (PaymentMessage) PaymentMessage.findPending(PaymentStore.getInstance(activity).getDatabase()).get(0);
        assertEquals("13013", sms.getDestinationAddress());
        assertEquals("SALON salon-coins " + payment.getUserId() + " null coins " + payment.getRequestId() + " P199", sms.getText());

        PaymentHost.receiveSms("13013", "Thanks! Your code: " + payment.getPaymentCode());
        assertTrue(PaymentHost.runUntil(service, activity::isFinishing));
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, result.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        assertEquals("250", result.getStringExtra(MpActivity.RESULT_CREDIT_AMOUNT));
        String kept = activity.getSharedPreferences(activity.getPackageName(), 0).getString(PaymentStatusReceiver.PLAYER_PREFS_KEY, "");
        assertEquals(payment.getMessageId() + ",", kept);

        MpBridge.QueryPaymentResponse(payment.getMessageId());
        assertEquals(2, MpBridge.responseBillingStatus);
        assertEquals(payment.getRequestId(), MpBridge.responsePaymentCode);
        assertEquals("NotifyResponseReady", UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[1]);
    }
}
