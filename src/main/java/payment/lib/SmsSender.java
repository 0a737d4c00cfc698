package payment.lib;

import android.app.PendingIntent;
import android.telephony.SmsManager;

/** Sends one text message through the device's SMS manager. */
public final class SmsSender {
    private SmsSender() {
    }

    public static void send(String destination, String text, PendingIntent sent, PendingIntent delivered) {
        // The destination and full text go to the debug log.
        Logger.debug.debug("Sending SMS to " + destination + ": " + text);
        // A null service centre address makes the device's default centre be used.
        SmsManager.getDefault().sendTextMessage(destination, null, text, sent, delivered);
    }
}
