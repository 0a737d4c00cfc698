package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' full-screen ad callback (see MobileAds and AdActivity). */
public abstract class FullScreenContentCallback {
    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdImpression() {
    }
}
