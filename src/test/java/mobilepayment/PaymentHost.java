package mobilepayment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsMessage;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Android's part for the payment SDK under Robolectric: binds and starts MpService for the
 * activity, delivers an incoming SMS, and runs the main looper while background threads work.
 */
public final class PaymentHost {
    private PaymentHost() {
    }

    /** Creates MpService and answers the activity's bindService with it. */
    public static MpService bindMpService() {
        Application app = RuntimeEnvironment.getApplication();
        MpService service = Robolectric.buildService(MpService.class).create().get();
        // Any bindService for an intent naming MpService gets this service's binder, taken from
        // onBind(null).
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MpService.class),
                new ComponentName(app, MpService.class), service.onBind(null));
        return service;
    }

    /** Hands each startService call for MpService to the bound one. */
    public static void deliverStartedServices(MpService service) {
        Application app = RuntimeEnvironment.getApplication();
        // Drains the queue; intents skipped here are gone for good.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric lists the bindService intent there too; only startService carries extras.
            if (i.getExtras() != null && i.getComponent().getClassName().equals(MpService.class.getName())) {
                // Every start is delivered with flags 0 and startId 1.
                service.onStartCommand(i, 0, 1);
            }
        }
    }

    /** Runs the main looper (and started services) in 20 ms steps until done, for at most 10 s. */
    public static boolean runUntil(MpService service, BooleanSupplier done) {
        // 500 steps of 20 ms move both Robolectric's clock and real time on by about 10 s. The
        // last check's result is returned, not thrown.
        for (int i = 0; ; i++) {
            if (service != null) {
                deliverStartedServices(service);
            }
            if (done.getAsBoolean() || i == 500) {
                return done.getAsBoolean();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** An incoming SMS: the SMS_RECEIVED broadcast with one SMS-DELIVER PDU (UCS-2 text). */
    public static void receiveSms(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes.
        pdu.write(from.length());
        // Type-of-address byte. from must hold digits only, since Character.digit gives -1 for
        // anything else, such as '+'.
        pdu.write(0x81);
        // Digits are packed two per byte with swapped nibbles; an odd count is padded with F.
        // "13013" becomes 0x31, 0x10, 0xF3.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x08); // UCS-2
        pdu.writeBytes(new byte[] {0x52, 0x21, 0x21, 0x21, 0x00, 0x00, 0x00}); // time stamp
        // One PDU holds at most 140 bytes of user data, so body must stay within 70 UTF-16 units;
        // write keeps only the length's low 8 bits.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.writeBytes(text);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
        // Tells SmsMessage.createFromPdu to read the PDU as 3GPP.
        intent.putExtra("format", SmsMessage.FORMAT_3GPP);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
