package payment.lib;

import android.content.SharedPreferences;

import mobilepayment.MpActivity;

/** The SDK's preference file name and how its edits are written. */
public final class PrefsUtils {
    /** The SDK's own prefix, as its intent extras carry it. */
    public static final String SDK_PREFIX =
            MpActivity.EXTRA_SERVICE_ID.substring(0, MpActivity.EXTRA_SERVICE_ID.indexOf(".extra."));
    /**
     * Same file name everywhere in the SDK, including the remembered values and the user id.
     */
    public static final String PREFS = SDK_PREFIX + ".PREFS";

    private PrefsUtils() {
    }

    /** Writes the edits at once, so another component reading the file next sees them. */
    public static void apply(SharedPreferences.Editor editor) {
        // commit blocks the calling thread until written. Its boolean result is ignored.
        editor.commit();
    }
}
