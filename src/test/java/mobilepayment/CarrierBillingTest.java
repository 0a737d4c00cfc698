package mobilepayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;


import org.junit.Test;

/** A carrier billing service runs its actions: http steps, dialogs, an SMS, a trigger. */
public class CarrierBillingTest extends StepsTestBase {

    /** Pays, agrees in the dialog, gives the phone number; returns once the PIN request SMS is sent. */
    private MpActivity startUntilPinRequested() {
        MpActivity activity = makePayment("salon-dcb");
        // Waits for text(8) to have a value before tapping.
        assertTrue(PaymentHost.runUntil(service, () -> text(8) != null));
        tap(4);
        await("0.99 EUR is added to your next phone bill.");
        press("OK");
        await("Your phone number");
        // The number is given in international form with a leading '+'.
        first(EditText.class).setText("+37255512345");
        press("OK");
        assertTrue(PaymentHost.runUntil(service, () -> sms().getLastSentTextMessageParams() != null));
        return activity;
    }

    @Test
    public void billedOnThePhoneBillOnceThePinSmsArrives() {
        steps.markPaid("salon-dcb");
        MpActivity activity = startUntilPinRequested();
        // The PIN request goes to 13013 and carries the keyword and the number.
        assertEquals("13013", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("SALON PIN +37255512345", sms().getLastSentTextMessageParams().getText());
        assertEquals("+37255512345", steps.forms.get("confirm").get("msisdn"));

        // Only an SMS from 13013 with the server's PIN lets the payment go on.
        PaymentHost.receiveSms("13013", "Your PIN " + steps.pin);
        assertSettled(activity, 2);
        assertEquals(steps.pin, steps.forms.get("verify").get("pin"));
    }

    @Test
    public void aWrongPinFailsThePayment() {
        steps.markPaid("salon-dcb");
        MpActivity activity = startUntilPinRequested();
        // The PIN plus one, wrapped to four digits: "9999" becomes "0000".
        PaymentHost.receiveSms("13013", "Your PIN " + String.format("%04d", (Integer.parseInt(steps.pin) + 1) % 10000));
        assertSettled(activity, 3);
    }

    @Test
    public void promptRefusesWhatItsPatternRefusesAndAnUnpaidPaymentStaysPending() {
        MpActivity activity = makePayment("salon-dcb");
        assertTrue(PaymentHost.runUntil(service, () -> text(8) != null));
        tap(4);
        await("0.99 EUR is added to your next phone bill.");
        // Item 1 of the spinner picks the plan sent as "monthly".
        first(android.widget.Spinner.class).setSelection(1);
        press("OK");
        await("Your phone number");
        EditText phone = first(EditText.class);
        phone.setText("call me");
        press("OK");
        assertEquals("Not a phone number", String.valueOf(phone.getError()));
        assertNull(steps.forms.get("confirm"));
        // A local number without '+' passes the pattern.
        phone.setText("55512345");
        press("OK");
        assertTrue(PaymentHost.runUntil(service, () -> sms().getLastSentTextMessageParams() != null));
        assertEquals("monthly", steps.forms.get("confirm").get("plan"));
        PaymentHost.receiveSms("13013", "Your PIN " + steps.pin);
        // The payment was never marked paid, so it settles with status 1.
        assertSettled(activity, 1);
    }

    @Test
    public void otherSmsLeaveTheTriggerWaitingAndCancellingRunsTheCancelStep() throws InterruptedException {
        MpActivity activity = startUntilPinRequested();
        // An SMS without a PIN must leave the trigger waiting. The looper pass and 300 ms of real
        // time give the threads a chance to send "verify" if they would.
        PaymentHost.receiveSms("13013", "Your balance is 5 EUR");
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertNull(steps.forms.get("verify"));
        press("Cancel");
        assertTrue(PaymentHost.runUntil(service, activity::isFinishing));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The billing status extra is 0 when the user cancels.
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        assertTrue(PaymentHost.runUntil(service, () -> server.requests.contains("POST /steps/cancel")));
        assertNull(steps.forms.get("verify"));
    }
}
