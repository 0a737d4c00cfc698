package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' banner size (see MobileAds): full width, automatic height. */
public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
