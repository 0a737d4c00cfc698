package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for Google Mobile Ads' full-screen ad screen (see MobileAds). Showing an ad reports it
 * shown and opens this screen over the caller; closing the screen reports the ad dismissed.
 */
public class AdActivity extends Activity {
    private static FullScreenContentCallback showing;

    public static void show(Activity activity, FullScreenContentCallback callback) {
        showing = callback;
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
        activity.startActivity(new Intent(activity, AdActivity.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FullScreenContentCallback callback = showing;
        showing = null;
        if (callback != null)
            callback.onAdDismissedFullScreenContent();
    }
}
