package payment.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

/** What the SDK reads about the device, its SIM and its networks. */
public final class TelephonyInfo {
    /** The application context from the last call that had one, for the calls without. */
    private static Context appContext;

    private TelephonyInfo() {
    }

    /** Operator codes of the SIM; "0" when unknown. */
    public static final class CarrierInfo {
        private final String mcc;
        private final String mnc;

        CarrierInfo(String mcc, String mnc) {
            this.mcc = mcc;
            this.mnc = mnc;
        }

        public String getMcc() {
            return mcc;
        }

        public String getMnc() {
            return mnc;
        }
    }

    private static TelephonyManager telephony(Context context) {
        // Every telephony call refreshes the context that isRoaming and isWidgetDisabled fall back
        // on.
        appContext = context.getApplicationContext();
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static CarrierInfo getCarrierInfo(Context context) {
        String operator = telephony(context).getSimOperator();
        // The operator is MCC (3 digits) plus MNC (2 or 3), e.g. "310260" gives 310 and 260.
        if (operator == null || operator.length() < 4) {
            return new CarrierInfo("0", "0");
        }
        return new CarrierInfo(operator.substring(0, 3), operator.substring(3));
    }

    /** The id the billing server knows this user by: created once and kept in the SDK prefs. */
    public static synchronized String getUserId(Context context) {
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences(PrefsUtils.PREFS, 0);
        String id = prefs.getString("user_id", null);
        if (id == null) {
            // 32 lowercase hex characters. Synchronized so two threads can't create and store
            // different ids.
            id = UUID.randomUUID().toString().replace("-", "");
            PrefsUtils.apply(prefs.edit().putString("user_id", id));
        }
        return id;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The SIM's phone number, or null when it can't be read. */
    public static String getPhoneNumber(Context context) {
        // getLine1Number throws SecurityException without phone permission, which reads as
        // unknown.
        try {
            String number = telephony(context).getLine1Number();
            return TextUtils.isEmpty(number) ? null : number;
        } catch (SecurityException e) {
            return null;
        }
    }

    public static int getSimState(Context context) {
        return telephony(context).getSimState();
    }

    public static int getNetworkType(Context context) {
        try {
            return telephony(context).getNetworkType();
        } catch (SecurityException e) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Large and extra-large screen layouts both count as tablets.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isRoaming() {
        // False until some call with a context has run.
        return appContext != null && telephony(appContext).isNetworkRoaming();
    }

    public static boolean isAirplaneModeOn(Context context) {
        // Any nonzero setting means on. A missing one reads as off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    private static NetworkInfo activeNetwork(Context context) {
        appContext = context.getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null when no network is active, which the callers below check.
        return cm.getActiveNetworkInfo();
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** The web widget bills the home operator, so it is blocked while roaming. */
    public static boolean isWidgetBlocked(Context context) {
        // Uses the given context, unlike isRoaming, so it works before any other call.
        return telephony(context).isNetworkRoaming();
    }

    /** The web widget needs a ready SIM. */
    public static boolean isWidgetDisabled() {
        // Reports disabled until a context has been seen, and for every SIM state except ready.
        return appContext == null || telephony(appContext).getSimState() != TelephonyManager.SIM_STATE_READY;
    }
}
