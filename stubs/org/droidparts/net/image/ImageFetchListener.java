package org.droidparts.net.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

/** Stand-in for droidparts (not served here): events of one image fetch, given on the main thread. */
public interface ImageFetchListener {

    void onFetchAdded(ImageView v, String url);

    void onFetchCompleted(ImageView v, String url, Bitmap b);

    void onFetchFailed(ImageView v, String url, Exception e);

    void onFetchProgressChanged(ImageView v, String url, int currentBytes, int totalBytes);
}
