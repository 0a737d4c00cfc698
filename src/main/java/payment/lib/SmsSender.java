package payment.lib;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import java.util.ArrayList;

/** Sends a text through the device's SMS manager, in parts when it is longer than one SMS. */
public final class SmsSender {
    private SmsSender() {
    }

    public static void send(String destination, String text, PendingIntent sent, PendingIntent delivered) {
        Logger.debug.debug("Sending SMS to " + destination + ": " + text);
        SmsManager sms = SmsManager.getDefault();
        ArrayList<String> parts = sms.divideMessage(text);
        if (parts.size() > 1) {
            ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
            ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>();
            for (int i = 0; i < parts.size(); i++) {
                sentIntents.add(sent);
                deliveredIntents.add(delivered);
            }
            sms.sendMultipartTextMessage(destination, null, parts, sentIntents, deliveredIntents);
        } else {
            sms.sendTextMessage(destination, null, text, sent, delivered);
        }
    }
}
