package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Mobile Ads (an ad service, not served here). Loads answer on the main looper
 * after the call: they fail with a LoadAdError when the ad unit id is empty or fill is off.
 */
public class MobileAds {
    /** The stand-in's own switch, not the real SDK's: a run or test sets it false for no fill. */
    public static boolean fill = true;

    /**
     * An empty body here, whereas the SDK's initialize starts up the ads SDK.
     */
    public static void initialize(Context context) {
    }

    public static <T> void answer(String adUnitId, AdLoadCallback<T> callback, T ad) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty())
                callback.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit id"));
            else if (!fill)
                callback.onAdFailedToLoad(new LoadAdError(3, "No fill"));
            else
                callback.onAdLoaded(ad);
        });
    }
}
