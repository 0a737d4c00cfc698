package payment.lib;

import android.content.Context;
import android.view.View;

/** Values the user chose to have remembered, and view ids for panes. */
public final class PaneUtils {
    private PaneUtils() {
    }

    /** A labelled choice of a select pane. */
    public static final class Option {
        public final String label;
        public final String value;

        public Option(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    public static String getStoredValue(Context context, String param) {
        // A null param gives null without reading. The key is "remembered_" plus the param, as
        // storeValue writes it.
        return param == null ? null
                : context.getSharedPreferences(PrefsUtils.PREFS, Context.MODE_PRIVATE).getString("remembered_" + param, null);
    }

    static void storeValue(Context context, String param, String value) {
        // The write is synchronous, so the next getStoredValue sees the value.
        PrefsUtils.apply(context.getSharedPreferences(PrefsUtils.PREFS, Context.MODE_PRIVATE).edit().putString("remembered_" + param, value));
    }

    public static int generateId() {
        return View.generateViewId();
    }
}
