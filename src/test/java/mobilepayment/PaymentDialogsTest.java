package mobilepayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The offer's more-credits and terms dialogs, the confirmation dialog and declining. */
public class PaymentDialogsTest extends PaymentTestBase {

    @Test
    public void anotherOfferThenTermsThenAccept() {
        openOffer();
        // Id 7 opens a list of three other offers, and the first one is picked.
        tap(7);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, choice.getListView().getAdapter().getCount());
        shadowOf(choice).clickOnItem(0);
        // Robolectric's showDialog skips onPrepareDialog for a dialog shown before, so the offer's
        // text is not refreshed here; the SMS below tells which offer is paid.
        tap(6);
        assertEquals("Accept and buy", text(4));
        pay();
        // The end of the SMS text shows which offer was paid.
        assertTrue(sms().getLastSentTextMessageParams().getText().endsWith(" P099"));
    }

    @Test
    public void confirmationAskedThenDeclined() {
        // Puts a confirmation_text element before the offer, which adds the confirmation step.
        changeService("<offer ", "<text name=\"confirmation_text\">Really buy?</text><offer ");
        MpActivity activity = openOffer();
        tap(4);
        assertEquals("OK", text(4));
        assertTrue(shadowOf(first(WebView.class)).getLastLoadDataWithBaseURL().data
                .contains(">By confirming, you agree to be charged through your phone bill.</div>"));
        // Id 5 declines, which finishes the activity without sending an SMS.
        tap(5);
        PaymentHost.runUntil(service, activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    public void termsLinkOpensTheTermsAndKeepsTheLegalText() {
        changeService("<offer ", "<text name=\"confirmation_text\">Really buy?</text><offer ");
        openOffer();
        tap(4);
        Dialog legal = ShadowDialog.getLatestDialog();
        WebView page = first(WebView.class);
        // A true return means the client handles the link itself; it must open a dialog other than
        // the legal text.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fortumo:dialog/terms"));
        assertNotSame(legal, ShadowDialog.getLatestDialog());
    }
}
