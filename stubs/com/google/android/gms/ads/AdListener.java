package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' banner listener (see MobileAds). */
public abstract class AdListener {
    /**
     * The SDK's listener also has onAdClosed and onAdImpression; this stub has neither.
     */
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }
}
