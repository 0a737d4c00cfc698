package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' error (see MobileAds). */
public class AdError {
    /**
     * Unlike the SDK's AdError, this stub has no getCode or getMessage.
     */
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
