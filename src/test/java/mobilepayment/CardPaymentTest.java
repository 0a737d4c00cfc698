package mobilepayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import mp.unity3d.MpBridge;
import mp.unity3d.PaymentStatusReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import payment.lib.CityCatalog;

/** M5: a credit card service: the card form, the server's answer and the payment's result. */
public class CardPaymentTest extends StepsTestBase {

    /** Fills the card form showing last; returns it. */
    protected Dialog fillCard(String number, String expiry, String cvv) {
        await("Add a credit card");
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
        assertEquals("4111 1111 1111 1111", ((TextView) card.findViewById(1002)).getText().toString());
        card.findViewById(1005).performClick();
        int california = 1;
        while (!CityCatalog.getAll()[california - 1].code.equals("CA")) {
            california++;
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(california);
        assertEquals("CA", ((TextView) card.findViewById(1005)).getText().toString());
        ((EditText) card.findViewById(1006)).setText("Los Angeles");
        card.findViewById(4).performClick();

        assertSettled(activity, 2);
        Map<String, String> sent = steps.forms.get("card");
        assertEquals("4111111111111111", sent.get("card_number"));
        assertEquals("12/30", sent.get("card_expiration_date"));
        assertEquals("CA", sent.get("card_holder_state"));
        assertEquals("Los Angeles", sent.get("card_holder_city"));
    }
}
