package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.TextView;

import billingserver.BillingServer;
import billingserver.PaymentSteps;
import mobilepayment.MpActivity;
import mobilepayment.MpService;
import mobilepayment.PaymentHost;
import mp.lib.model.PaymentMessage;
import mp.unity3d.MpBridge;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.IOException;
import java.util.List;

import payment.lib.PaymentStore;
import payment.lib.UrlUtil;

/**
 * The payment part of the start command: the game scripts buy coins through MpBridge with
 * premium SMS, then ask for the purchase history and the price data, then pay by credit card. No
 * payment is confirmed here: each ends pending.
 */
public class PaymentExample {

    public static void run(Device device) {
        BillingServer server;
        try {
            server = BillingServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        UrlUtil.setCustomBaseUrl(server.url());
        MpService service = PaymentHost.bindMpService();
        try {
            System.out.println("== The game buys coins: MakePayment, pay; no confirmation from the operator, so it stays pending");
            // the status poll ends after the service's timeout, shortened here so the run does not wait a minute
            server.services.put("salon-coins", server.services.get("salon-coins").replace("timeout=\"60\"", "timeout=\"2\""));
            MpActivity screen = open(device, service);
            pay(device, service);
            // Only one payment is pending at this point, so the first one is the one just made.
            PaymentMessage payment = pending(screen).get(0);
            // The result appears only after the shortened poll timeout.
            PaymentHost.runUntil(service, () -> shadowOf(screen).getResultIntent() != null);
            printResult(screen);
            device.run(500);
            MpBridge.QueryPaymentResponse(payment.getMessageId());
            System.out.println("QueryPaymentResponse: status " + MpBridge.responseBillingStatus);

            System.out.println("== The game asks for its purchase history and the price data (the operator handed the SMS to the billing server)");
            // The server gets the pending payment's own SMS, so the history below includes it.
            server.payments.receiveMo(payment.describe());
            System.out.println("getPurchaseHistoryIds: " + MpBridge.getPurchaseHistoryIds("salon-coins", "salon-secret", 10));
            System.out.println("getFetchedPriceDataJoined: " + MpBridge.getFetchedPriceDataJoined("salon-coins", "salon-secret"));
            payByCard(device, service, server);
        } finally {
            server.stop();
            UrlUtil.setCustomBaseUrl(null);
        }
    }

    /** A card payment: the card form, the billing server's answer, the result. */
    private static void payByCard(Device device, MpService service, BillingServer server) {
        System.out.println("== The game buys coins by card; the billing server has not billed it, so it stays pending");
        try {
            PaymentSteps.serve(server);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The card payment uses its own service, salon-card, which PaymentSteps.serve prepared.
        MpBridge.MakePayment(true, 1.0, "Salon coins", 0, "0.99", "EUR", "coins", "salon-card", "salon-secret", "yyynyyyyy");
        device.run(200);
        MpActivity screen = (MpActivity) device.top();
        // The card form is known to be showing once view 1002 exists in the latest dialog.
        PaymentHost.runUntil(service, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(1002) != null);
        Dialog card = ShadowDialog.getLatestDialog();
        String[] typed = {"Ann Smith", "4111111111111111", "12/30", "123"};
        for (int i = 0; i < typed.length; i++) {
            ((TextView) card.findViewById(1001 + i)).setText(typed[i]);
        }
        System.out.println("Card form: " + ((TextView) card.findViewById(1002)).getText() + ", user taps confirm");
        // View 4 is tapped as the confirm button here, as it is for pay in the SMS flow.
        card.findViewById(4).performClick();
        PaymentHost.runUntil(service, () -> shadowOf(screen).getResultIntent() != null);
        printResult(screen);
    }

    private static MpActivity open(Device device, MpService service) {
        MpBridge.MakePayment(true, 1.0, "Salon coins", 0, "0.99", "EUR", "coins", "salon-coins", "salon-secret", "yyynyyyyy");
        device.run(200);
        MpActivity screen = (MpActivity) device.top();
        // The dialog is polled until it shows the offer text in view 8.
        PaymentHost.runUntil(service, () -> offer() != null);
        System.out.println("Payment dialog: " + offer());
        return screen;
    }

    private static String offer() {
        Dialog d = ShadowDialog.getLatestDialog();
        // When no dialog is showing this returns null, so the wait above keeps polling.
        TextView t = d == null || !d.isShowing() ? null : (TextView) d.findViewById(8);
        return t == null ? null : t.getText().toString();
    }

    private static void pay(Device device, MpService service) {
        System.out.println("User taps pay");
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Clearing the last SMS means the wait below can see only a new one.
        sms.clearLastSentTextMessageParams();
        ShadowDialog.getLatestDialog().findViewById(4).performClick();
        PaymentHost.runUntil(service, () -> sms.getLastSentTextMessageParams() != null);
        System.out.println("SMS sent to " + sms.getLastSentTextMessageParams().getDestinationAddress() + ": "
                + sms.getLastSentTextMessageParams().getText());
    }

    @SuppressWarnings("unchecked")
    private static List<PaymentMessage> pending(Activity screen) {
        return PaymentMessage.findPending(PaymentStore.getInstance(screen).getDatabase());
    }

    private static void printResult(Activity screen) {
        Intent result = shadowOf(screen).getResultIntent();
        System.out.println("Activity result: " + (shadowOf(screen).getResultCode() == Activity.RESULT_OK ? "OK" : "canceled")
                + ", billing status " + result.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1)
                + ", message id " + result.getLongExtra(MpActivity.RESULT_MESSAGEID, -1));
    }
}
