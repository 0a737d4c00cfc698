package org.droidparts.util;

import android.util.Log;

/** Stand-in for droidparts (not served here): logging under one tag. */
public final class L {
    private static final String TAG = "PlayAds";

    public static void d(Object obj) {
        Log.d(TAG, String.valueOf(obj));
    }

    public static void i(Object obj) {
        Log.i(TAG, String.valueOf(obj));
    }

    public static void w(Object obj) {
        Log.w(TAG, String.valueOf(obj));
    }

    public static void wtf(Throwable t) {
        Log.e(TAG, "Unexpected error", t);
    }

    private L() {
    }
}
