package mobilepayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import mp.lib.model.Widget;
import mp.unity3d.MpBridge;
import mp.unity3d.PaymentStatusReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A web widget service: its page, and the page's calls through the JavaScript bridge. */
public class WidgetPaymentTest extends StepsTestBase {
    private WebView page;

    /** Opens the widget; returns the bridge the page calls (WebView runs no JavaScript here). */
    protected Widget.FortumoAndroid openWidget(MpActivity activity) {
        // The dialog can show before its WebView is in place, so the wait also requires view 1 to
        // be a WebView.
        assertTrue(PaymentHost.runUntil(service, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(1) instanceof WebView));
        page = (WebView) ShadowDialog.getLatestDialog().findViewById(1);
        // The bridge is registered under the class's simple name; tests call it directly in place
        // of the page's script.
        return (Widget.FortumoAndroid) shadowOf(page).getJavascriptInterface(Widget.FortumoAndroid.class.getSimpleName());
    }

    /** What the page reads from the server: the page itself, or with "/status" its payment's state. */
    protected static String fetch(String url) throws Exception {
        // A real HTTP request to this test's server, the same one the page would make.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void pagePaidBySmsEndsThePaymentBilledAsTheRequestAsked() throws Exception {
        // The SMS path gets a SIM operator and the SEND_SMS permission here.
        shadowOf(game.getSystemService(TelephonyManager.class)).setSimOperator("24801");
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        MpActivity activity = makePayment("salon-widget", 2.0, "1.49", "gems");
        Widget.FortumoAndroid bridge = openWidget(activity);
        String url = shadowOf(page).getLastLoadedUrl();
        // The page URL names the service and the user; payment_code is read from the same URL.
        assertTrue(url, url.startsWith(server.url() + "/mobile_widget/salon-widget?service_id=salon-widget&user_id="));
        String code = android.net.Uri.parse(url).getQueryParameter("payment_code");
        String html = fetch(url);
        // The page shows the product and price passed to makePayment, and the SMS text with this
        // payment's code.
        assertTrue(html, html.contains("gems for 1.49 EUR") && html.contains("'SALON " + code + "'"));

        assertTrue(bridge.sendSms("13013", "SALON " + code));
        assertEquals("SALON " + code, sms().getLastSentTextMessageParams().getText());
        // The status reads NOTCONFIRMED until steps.markPaid, even after the SMS has gone out.
        assertEquals("NOTCONFIRMED", fetch(server.url() + "/mobile_widget/salon-widget/status"));
        steps.markPaid("salon-widget");
        assertEquals("CONFIRMED", fetch(server.url() + "/mobile_widget/salon-widget/status"));
        // what the page's script calls once the status is CONFIRMED
        Matcher success = Pattern.compile("onSuccess\\('(.*?)', '(.*?)', '(.*?)', '(.*?)', '(.*?)'\\)").matcher(html);
        assertTrue(html, success.find());
        bridge.onSuccess(success.group(1), success.group(2), success.group(3), success.group(4), success.group(5));

        Intent result = assertSettled(activity, 2);
        // Multiplier 2.0 gives 200 credits, as 1.5 gives 150 in SmsPaymentTest.
        assertEquals("200", result.getStringExtra(MpActivity.RESULT_CREDIT_AMOUNT));
        assertEquals("coins", result.getStringExtra(MpActivity.RESULT_CREDIT_NAME));
        // The price is the 1.49 the request asked for, not the service's 0.99.
        assertEquals("1.49", result.getStringExtra(MpActivity.RESULT_PRICE_AMOUNT));
    }

    @Test
    public void closingThePageCancelsThePayment() {
        MpActivity activity = makePayment("salon-widget");
        Widget.FortumoAndroid bridge = openWidget(activity);
        // An empty destination makes sendSms return false.
        assertFalse(bridge.sendSms("", "SALON"));
        bridge.onClose();
        // Closing the page gives RESULT_CANCELED with status 0.
        assertTrue(PaymentHost.runUntil(service, activity::isFinishing));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
    }

    @Test
    public void backingOutOfAPagePaidMeanwhileAsksTheServerWhichSettlesIt() {
        MpActivity activity = makePayment("salon-widget");
        openWidget(activity);
        // The payment is marked paid before the cancel, so the query the cancel starts gets status
        // 2 rather than a cancel.
        server.markPaid(activity.payment.getRequestId());
        ShadowDialog.getLatestDialog().cancel();
        assertSettled(activity, 2);
    }

    @Test
    public void multiplierGoesWithADecimalPointWhateverTheDeviceLocale() {
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, yet the URL must still read "1.50". The
        // default is process-wide, so it is restored in finally.
        Locale.setDefault(Locale.GERMANY);
        try {
            openWidget(makePayment("salon-widget", 1.5, "0.99", "coins"));
            assertEquals("1.50", android.net.Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("multiplier"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
