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

        String keyName = PLAYER_PREFS_KEY;

        final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        String messageId = intent.getStringExtra("message_id");
        
        int billingStatus = intent.getIntExtra("billing_status", 0);
        String newValueCommaSeparated = "";

        if (billingStatus == MpUtils.MESSAGE_STATUS_BILLED || billingStatus == MpUtils.MESSAGE_STATUS_FAILED) {
            newValueCommaSeparated += messageId + ",";
            String current = prefs.getString(keyName, "");
            String updated = current + newValueCommaSeparated;

            editor.remove(keyName);
            editor.putString(keyName, updated);
            editor.apply();
        }
    }
}
