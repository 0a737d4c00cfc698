package org.droidparts.util.ui;

import android.app.Activity;
import android.view.View;

/** Stand-in for droidparts (not served here): view helpers. */
public final class ViewUtils {

    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewById(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    /** true: GONE, false: VISIBLE. */
    public static void setGone(boolean gone, View... views) {
        for (View v : views) {
            v.setVisibility(gone ? View.GONE : View.VISIBLE);
        }
    }

    /** true: INVISIBLE, false: VISIBLE. */
    public static void setInvisible(boolean invisible, View... views) {
        for (View v : views) {
            v.setVisibility(invisible ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private ViewUtils() {
    }
}
