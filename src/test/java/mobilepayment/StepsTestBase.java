package mobilepayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import billingserver.PaymentSteps;
import mp.unity3d.MpBridge;
import mp.unity3d.PaymentStatusReceiver;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** PaymentTestBase with the carrier billing, card and widget services of the stand-in's steps. */
public abstract class StepsTestBase extends PaymentTestBase {
    protected PaymentSteps steps;
    protected ActivityController<MpActivity> controller;

    @Before
    public void serveSteps() throws Exception {
        // The superclass's @Before runs first, so server already exists here.
        steps = PaymentSteps.serve(server);
    }

    /** MakePayment for serviceId, as the game calls it, and the payment screen it opens. */
    protected MpActivity makePayment(String serviceId) {
        return makePayment(serviceId, 1.0, "0.99", "coins");
    }

    protected MpActivity makePayment(String serviceId, double multiplier, String price, String product) {
        // product names both the title ("Salon " + product) and the product argument.
        MpBridge.MakePayment(true, multiplier, "Salon " + product, 0, price, "EUR", product, serviceId, "salon-secret", "yyynyyyyy");
        Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(MpActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Waits for the activity's result; its result (RESULT_OK), the status broadcast (the id the
     * receiver keeps for a final status) and QueryPaymentResponse all carry status. Returns the result.
     */
    protected Intent assertSettled(MpActivity activity, int status) {
        assertTrue(PaymentHost.runUntil(service, () -> shadowOf(activity).getResultIntent() != null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(status, result.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        long id = result.getLongExtra(MpActivity.RESULT_MESSAGEID, -1);
        // Only 2 and 3 are final and reach the receiver's list; other statuses skip this wait. The
        // list must hold this id alone, so no earlier final payment in the same test.
        if (status == 2 || status == 3) {
            assertTrue(PaymentHost.runUntil(null, () -> (id + ",").equals(game.getSharedPreferences(game.getPackageName(), 0)
                    .getString(PaymentStatusReceiver.PLAYER_PREFS_KEY, ""))));
        }
        // This fills responseBillingStatus for id, and it must match the activity's result.
        MpBridge.QueryPaymentResponse(id);
        assertEquals(status, MpBridge.responseBillingStatus);
        return result;
    }

    /** Waits until the dialog showing last holds a view with this text; returns that view. */
    protected TextView await(String text) {
        // The view is looked up again after the wait.
        assertTrue("no dialog shows " + text, PaymentHost.runUntil(service, () -> find(text) != null));
        return find(text);
    }

    /** Taps the button with this label in the dialog showing last (generated view ids may repeat a slot's id). */
    protected void press(String label) {
        await(label).performClick();
    }

    protected static TextView find(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none.
        return d == null || !d.isShowing() ? null : find(d.getWindow().getDecorView(), text, TextView.class);
    }
}
