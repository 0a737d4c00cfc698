package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** Stand-in for Google Mobile Ads' banner view (see MobileAds): a tap on a loaded banner opens its ad. */
public class AdView extends FrameLayout {
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public AdView(Context context) {
        super(context);
    }

    /** A banner here has no size of its own. */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The SDK throws IllegalStateException when size or unit id is unset; this stub never checks
     * size.
     */
    public void loadAd(AdRequest request) {
        MobileAds.answer(adUnitId, new AdLoadCallback<AdView>() {
            @Override
            public void onAdLoaded(AdView ad) {
                loaded = true;
                if (adListener != null)
                    adListener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                loaded = false;
                if (adListener != null)
                    adListener.onAdFailedToLoad(error);
            }
        }, this);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (loaded && adListener != null)
            adListener.onAdOpened();
        return handled;
    }
}
