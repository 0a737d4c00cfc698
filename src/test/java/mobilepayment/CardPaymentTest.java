package mobilepayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import billingserver.PaymentSteps;
import mp.unity3d.MpBridge;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import mp.lib.model.ServiceInfo;
import payment.lib.CityCatalog;
import payment.lib.DialogFactoryImpl;
import payment.lib.PaymentAction;
import payment.lib.PaymentDialog;

/** A credit card service: the card form, the server's answer and the payment's result. */
public class CardPaymentTest extends StepsTestBase {

    /** Fills the card form showing last; returns it. */
    protected Dialog fillCard(String number, String expiry, String cvv) {
        await("Add a credit card");
        // The fields 1001 to 1004 take the name, number, expiry and CVV, in that order.
        Dialog card = ShadowDialog.getLatestDialog();
        ((TextView) card.findViewById(1001)).setText("Ann Smith");
        ((TextView) card.findViewById(1002)).setText(number);
        ((TextView) card.findViewById(1003)).setText(expiry);
        ((TextView) card.findViewById(1004)).setText(cvv);
        return card;
    }

    @Test
    public void cardWithItsBillingAddressIsBilledOnceMarkedPaid() {
        steps.markPaid("salon-card");
        MpActivity activity = makePayment("salon-card");
        Dialog card = fillCard("4111111111111111", "12/30", "123");
        // The number is grouped in fours as it is typed.
        assertEquals("4111 1111 1111 1111", ((TextView) card.findViewById(1002)).getText().toString());
        // Field 1005 opens a list of states when clicked.
        card.findViewById(1005).performClick();
        // The list's item 0 is not a state, so the CityCatalog entry at index n-1 is list item n.
        // The loop throws ArrayIndexOutOfBoundsException if no entry has the code "CA".
        int california = 1;
        while (!CityCatalog.getAll()[california - 1].code.equals("CA")) {
            california++;
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(california);
        assertEquals("CA", ((TextView) card.findViewById(1005)).getText().toString());
        AutoCompleteTextView city = (AutoCompleteTextView) card.findViewById(1006);
        // Once a state is picked, the city field offers that state's cities.
        assertEquals("San Diego", city.getAdapter().getItem(1));
        city.setText("Los Angeles");
        // Id 4 is the submit button on every form in these tests.
        card.findViewById(4).performClick();

        assertSettled(activity, 2);
        Map<String, String> sent = steps.forms.get("card");
        // The card number is sent encrypted, and only PaymentSteps.decrypt gives back the digits.
        assertNotEquals("4111111111111111", sent.get("card_number"));
        assertEquals("4111111111111111", PaymentSteps.decrypt(sent.get("card_number")));
        assertEquals("12/30", PaymentSteps.decrypt(sent.get("card_expiration_date")));
        // State and city are sent as plain text.
        assertEquals("CA", sent.get("card_holder_state"));
        assertEquals("Los Angeles", sent.get("card_holder_city"));
    }

    @Test
    public void aStateIsPickedOnACardFormWhoseConfirmIsNoCardStep() {
        Map<String, Object> actions = new HashMap<>();
        actions.put("confirm", new PaymentAction("confirm", "CONFIRMED"));
        // Builds the form directly with only a "confirm" action. A "__state__" change must then
        // still fill field 1005.
        PaymentDialog form = new PaymentDialog(new ServiceInfo("salon-card", "salon-secret"), "add_credit_card", null, actions);
        Dialog card = form.createDialog(game, new DialogFactoryImpl(game));
        form.onStateChanged("__state__", "CA");
        assertEquals("CA", ((TextView) card.findViewById(1005)).getText().toString());
    }

    private static String error(Dialog form, int id) {
        return String.valueOf(((TextView) form.findViewById(id)).getError());
    }

    @Test
    public void numberExpiryAndCvvAreCheckedAndADeclinedCardIsAskedForAgain() {
        MpActivity activity = makePayment("salon-card");
        // Each of the three fields is wrong: 12 digits, month 13 and a 2-digit CVV.
        Dialog card = fillCard("4111 1111 1111", "13/30", "12");
        card.findViewById(4).performClick();
        assertEquals("The card number is not complete.", error(card, 1002));
        assertEquals("Enter the date as MM/YY.", error(card, 1003));
        assertEquals("The CVV is not complete.", error(card, 1004));
        ((TextView) card.findViewById(1002)).setText("3782 8224 6310 005");
        // A 15-digit number is grouped 4-6-5: "3782 8224 6310 005" becomes "3782 822463 10005".
        assertEquals("3782 822463 10005", ((TextView) card.findViewById(1002)).getText().toString());
        ((TextView) card.findViewById(1003)).setText("01/20");
        ((TextView) card.findViewById(1004)).setText("1234");
        card.findViewById(4).performClick();
        // 01/20 is in the past, so only the expiry is refused.
        assertEquals("The card has expired.", error(card, 1003));
        // No card form reaches the server while a field is refused.
        assertNull(steps.forms.get("card"));

        fillCard("4000000000000002", "12/30", "123").findViewById(4).performClick();
        // A declined card brings up a new card form, not the same dialog, together with a toast.
        assertTrue(PaymentHost.runUntil(service, () -> ShadowDialog.getLatestDialog() != card && find("Add a credit card") != null));
        assertEquals("Your card was declined.", ShadowToast.getTextOfLatestToast());
        fillCard("378282246310005", "12/30", "1234").findViewById(4).performClick();
        // This payment is not marked paid before the call, so it settles with status 1. Once the
        // server marks it paid, a query turns the status to 2.
        String requestId = assertSettled(activity, 1).getStringExtra(MpActivity.RESULT_PAYMENT_CODE);
        assertEquals("378282246310005", PaymentSteps.decrypt(steps.forms.get("card").get("card_number")));
        server.markPaid(requestId);
        // Falls back to -1 when the result intent has no message id.
        MpBridge.QueryPaymentResponse(shadowOf(activity).getResultIntent().getLongExtra(MpActivity.RESULT_MESSAGEID, -1));
        assertEquals(2, MpBridge.responseBillingStatus);
    }

    @Test
    public void aCardOnFileAsksForItsCvvOnly() {
        steps.cardNumber = "4111111111111111";
        steps.cardCvv = "123";
        steps.markPaid("salon-card");
        MpActivity activity = makePayment("salon-card");
        await("Verify your card");
        Dialog cvv = ShadowDialog.getLatestDialog();
        ((TextView) cvv.findViewById(12)).setText("12");
        cvv.findViewById(4).performClick();
        assertEquals("The CVV is not complete.", error(cvv, 12));
        ((TextView) cvv.findViewById(12)).setText("999");
        cvv.findViewById(4).performClick();
        // A wrong CVV brings up a new CVV dialog.
        assertTrue(PaymentHost.runUntil(service, () -> ShadowDialog.getLatestDialog() != cvv && find("Verify your card") != null));
        assertEquals("Wrong security code.", ShadowToast.getTextOfLatestToast());
        ((TextView) ShadowDialog.getLatestDialog().findViewById(12)).setText("123");
        ShadowDialog.getLatestDialog().findViewById(4).performClick();
        assertSettled(activity, 2);
        // The CVV is sent encrypted, like the card number.
        assertNotEquals("123", steps.forms.get("cvv").get("card_cvv"));
        assertEquals("123", PaymentSteps.decrypt(steps.forms.get("cvv").get("card_cvv")));
    }

    @Test
    public void theCardStepGoesOnAfterAConfigurationChange() {
        steps.markPaid("salon-card");
        makePayment("salon-card");
        Dialog before = fillCard("4111111111111111", "12/30", "123");
        MpActivity activity = controller.recreate().get();
        // Android dismisses the old activity's dialogs and shows them again from the saved state;
        // Robolectric's showDialog keeps no such record, so the test does both.
        before.dismiss();
        activity.showDialog(1);
        Dialog card = fillCard("4111111111111111", "12/30", "123");
        assertNotSame(before, card);
        card.findViewById(4).performClick();
        assertSettled(activity, 2);
    }

    private static String sha1(String text) throws Exception {
        // 40 uppercase hex digits, zero-padded. BigInteger(1, ...) keeps the 20-byte digest
        // positive, so a digest starting 0x0A gives "0A...".
        return String.format("%040X", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    /** From the account screen of a customer without a card on to the form named title. */
    private void open(String title) {
        await("Pay 0.99 EUR");
        // Id 4 on the pay dialog leads to the account forms; id 6 on "Create an account" switches
        // to the other form.
        ShadowDialog.getLatestDialog().findViewById(4).performClick();
        await("Create an account");
        if (!title.equals("Create an account")) {
            ShadowDialog.getLatestDialog().findViewById(6).performClick();
            await(title);
        }
    }

    /**
     * ids and values are paired by index; values must hold at least as many items as ids.
     */
    private void submit(int[] ids, String... values) {
        Dialog form = ShadowDialog.getLatestDialog();
        for (int i = 0; i < ids.length; i++) {
            ((TextView) form.findViewById(ids[i])).setText(values[i]);
        }
        form.findViewById(4).performClick();
    }

    @Test
    public void aNewAccountIsCreatedBeforeTheCardIsAdded() throws Exception {
        // An account under another e-mail must not stand in the way of the new one.
        steps.accounts.put("bob@example.com", sha1("another"));
        steps.markPaid("salon-card");
        MpActivity activity = makePayment("salon-card");
        open("Create an account");
        submit(new int[] {1010, 1011, 1012}, "ann@example.com", "secret1", "secret2");
        assertEquals("The passwords do not match.", error(ShadowDialog.getLatestDialog(), 1012));
        // Only the confirmation field is filled again; the other fields keep their text.
        submit(new int[] {1012}, "secret1");
        fillCard("4111111111111111", "12/30", "123").findViewById(4).performClick();
        assertSettled(activity, 2);
        assertEquals(sha1("secret1"), steps.accounts.get("ann@example.com"));
    }

    @Test
    public void aWrongPasswordIsRefusedThenRecoveredThenTheLoginGoesOn() throws Exception {
        steps.accounts.put("ann@example.com", sha1("secret1"));
        steps.markPaid("salon-card");
        MpActivity activity = makePayment("salon-card");
        open("Log in to your account");
        // A refused login goes back to the pay dialog, so open() walks to the login form again.
        submit(new int[] {1010, 1011}, "ann@example.com", "secret9");
        open("Log in to your account");
        assertEquals("Wrong e-mail or password.", ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().findViewById(6).performClick();
        await("Recover password");
        submit(new int[] {12}, "ann@example.com");
        open("Log in to your account");
        assertEquals("ann@example.com", steps.forms.get("recover").get("email"));
        submit(new int[] {1010, 1011}, "ann@example.com", "secret1");
        fillCard("4111111111111111", "12/30", "123").findViewById(4).performClick();
        assertSettled(activity, 2);
        // The password is sent as its SHA-1 hex, not as plain text.
        assertEquals(sha1("secret1"), steps.forms.get("login").get("password"));
    }

    @Test
    public void aCardOnFileIsPaidWithThePasswordAfterAVisitToTheOptions() throws Exception {
        steps.accounts.put("ann@example.com", sha1("secret1"));
        steps.cardNumber = "4111111111111111";
        steps.markPaid("salon-card");
        MpActivity activity = makePayment("salon-card");
        await("Pay 0.99 EUR");
        // Id 6 on the pay dialog opens the options list; item 2 leads to "Create an account".
        // Cancelling that form returns to the pay dialog.
        ShadowDialog.getLatestDialog().findViewById(6).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        await("Create an account");
        ShadowDialog.getLatestDialog().cancel();
        await("Pay 0.99 EUR");
        ShadowDialog.getLatestDialog().findViewById(4).performClick();
        // With an account and a card on file, paying only asks for the password.
        await("Confirm with your password");
        submit(new int[] {12}, "secret1");
        assertSettled(activity, 2);
        assertEquals(sha1("secret1"), steps.forms.get("password").get("password"));
    }
}
