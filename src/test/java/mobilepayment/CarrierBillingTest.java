package mobilepayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import mp.lib.model.PaymentMessage;
import mp.unity3d.MpBridge;
import mp.unity3d.PaymentStatusReceiver;

import org.junit.Test;

/** M4: a carrier billing service runs its actions: http steps, dialogs, an SMS, a trigger. */
public class CarrierBillingTest extends StepsTestBase {

    @Test
    public void billedOnThePhoneBillOnceThePinSmsArrives() {
        steps.markPaid("salon-dcb");
        MpActivity activity = makePayment("salon-dcb");
        assertTrue(PaymentHost.runUntil(service, () -> text(8) != null));
        tap(4);
        await("0.99 EUR is added to your next phone bill.");
        tap(4);
        await("Your phone number");
        first(EditText.class).setText("+37255512345");
        tap(4);
        assertTrue(PaymentHost.runUntil(service, () -> sms().getLastSentTextMessageParams() != null));
        assertEquals("13013", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("SALON PIN +37255512345", sms().getLastSentTextMessageParams().getText());
        assertEquals("+37255512345", steps.forms.get("confirm").get("msisdn"));

        PaymentHost.receiveSms("13013", "Your PIN " + steps.pin);
        assertSettled(activity, 2);
        assertEquals(steps.pin, steps.forms.get("verify").get("pin"));
    }
}
