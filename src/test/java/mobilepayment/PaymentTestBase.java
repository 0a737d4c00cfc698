package mobilepayment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import billingserver.BillingServer;
import com.unity3d.player.UnityPlayer;
import mp.lib.model.PaymentMessage;
import mp.unity3d.MpBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;

import payment.lib.PaymentStore;
import payment.lib.UrlUtil;

/** A game activity calling MpBridge, the billing server stand-in and a bound MpService. */
@RunWith(RobolectricTestRunner.class)
public abstract class PaymentTestBase {
    protected BillingServer server;
    protected Activity game;
    protected MpService service;
    /** The payment screen that makePayment opened. */
    protected ActivityController<MpActivity> screen;

    @Before
    public void startBilling() throws Exception {
        // Every test gets its own server, so nothing one test marks paid or failed reaches
        // another.
        server = BillingServer.start();
        // All library requests go to this test's server; stopBilling sets it back to null.
        UrlUtil.setCustomBaseUrl(server.url());
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // makePayment looks for the started payment screen on game, so game must be the current
        // activity; messages left by an earlier test are cleared.
        UnityPlayer.currentActivity = game;
        UnityPlayer.messages.clear();
        service = PaymentHost.bindMpService();
        // Clears any SMS from an earlier test, so waits see only SMS sent after this point.
        sms().clearLastSentTextMessageParams();
    }

    @After
    public void stopBilling() {
        server.stop();
        UrlUtil.setCustomBaseUrl(null);
    }

    /** The service's XML with one attribute or text changed: replace(from, to). */
    protected void changeService(String from, String to) {
        // The from text must occur in the served XML, or the service stays unchanged and the test
        // runs with the default values.
        server.services.put("salon-coins", server.services.get("salon-coins").replace(from, to));
    }

    /** MakePayment as the game calls it, and the payment screen it opens. */
    protected MpActivity makePayment() {
        MpBridge.MakePayment(true, 1.0, "Salon coins", 0, "0.99", "EUR", "coins", "salon-coins", "salon-secret", "yyynyyyyy");
        // Robolectric only records the started intent; it is built into an MpActivity here, and
        // setup() runs it through create, start and resume.
        Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
        screen = Robolectric.buildActivity(MpActivity.class, intent).setup();
        return screen.get();
    }

    /** makePayment, then waits for the payment dialog. */
    protected MpActivity openOffer() {
        MpActivity activity = makePayment();
        // runUntil also drives the bound service, which builds the dialog.
        assertTrue(PaymentHost.runUntil(service, () -> text(8) != null));
        return activity;
    }

    /** The text of view id in the dialog showing last, or null. */
    protected static String text(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so an old latest dialog cannot satisfy a wait.
        TextView t = d == null || !d.isShowing() ? null : (TextView) d.findViewById(id);
        return t == null ? null : t.getText().toString();
    }

    protected static void tap(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    protected static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    /** Taps pay and waits for the SMS; returns the payment sent. */
    protected PaymentMessage pay() {
        // Cleared before the tap, so the wait ends only on the SMS this tap sends.
        sms().clearLastSentTextMessageParams();
        tap(4);
        assertTrue(PaymentHost.runUntil(service, () -> sms().getLastSentTextMessageParams() != null));
        // Index 0 is this payment only when nothing else is pending.
        return pending().get(0);
    }

    @SuppressWarnings("unchecked")
    protected List<PaymentMessage> pending() {
        return PaymentMessage.findPending(PaymentStore.getInstance(game).getDatabase());
    }

    /** The first view of that type in the dialog showing last, in layout order. */
    protected static <T extends View> T first(Class<T> type) {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), null, type);
    }

    protected static <T extends View> T find(View v, String text, Class<T> type) {
        // When text is given, a matching view is cast to TextView, so type must be a TextView
        // type.
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
            return type.cast(v);
        }
        // Depth first, with children in index order, so the first hit is the first view in layout
        // order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), text, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
