/*
 * Records the message id of each payment broadcast whose billing status is billed or failed. The
 * id is appended to a comma-separated string in the shared preferences named after the package.
 */
package mp.unity3d;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import mobilepayment.MpUtils;

public class PaymentStatusReceiver extends BroadcastReceiver {

    public static final String PLAYER_PREFS_KEY = "mp.unity.prefs";

    @Override
    public void onReceive(Context context, Intent intent) {

        final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        String messageId = intent.getStringExtra("message_id");
        
        // A missing billing_status extra reads as 0.
        int billingStatus = intent.getIntExtra("billing_status", 0);
        String newValueCommaSeparated = "";

        if (billingStatus == MpUtils.MESSAGE_STATUS_BILLED || billingStatus == MpUtils.MESSAGE_STATUS_FAILED) {
            // Each id keeps its trailing comma, so ids 7 and then 8 build "7,8,". An id received
            // twice is appended twice.
            newValueCommaSeparated += messageId + ",";
            String current = prefs.getString(PLAYER_PREFS_KEY, "");
            String updated = current + newValueCommaSeparated;

            editor.remove(PLAYER_PREFS_KEY);
            editor.putString(PLAYER_PREFS_KEY, updated);
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply();
        }
    }
}
