package org.droidparts.util;

import android.content.Context;

/** Stand-in for droidparts (not served here): resource helpers. */
public final class ResourceUtils {

    /** Rounded to the nearest pixel; negative values stay negative. */
    public static int dpToPx(Context ctx, int dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    private ResourceUtils() {
    }
}
