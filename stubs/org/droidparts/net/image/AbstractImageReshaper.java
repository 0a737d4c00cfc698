package org.droidparts.net.image;

import android.graphics.Bitmap;
import android.util.Pair;

/** Stand-in for droidparts (not served here): turns a fetched bitmap into the one shown and cached. */
public abstract class AbstractImageReshaper {
    protected static final Pair<Bitmap.CompressFormat, Integer> PNG = Pair.create(Bitmap.CompressFormat.PNG, 100);

    /** Part of the cache key, so each reshaper caches its own results. */
    public abstract String getCacheId();

    public abstract Pair<Bitmap.CompressFormat, Integer> getCacheFormat(String originalUrl);

    /** A decoding size hint; the SDK's reshapers give none (0), so images decode at full size. */
    public abstract int getImageWidthHint();

    public abstract int getImageHeightHint();

    public abstract Bitmap reshape(Bitmap bm);
}
