/*
 * Supplies empty implementations of every ImageFetchListener callback. A caller can subclass it
 * and override only the events it needs, because each method here ignores its arguments and
 * returns.
 */
package com.zaldenia.playads.http.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import org.droidparts.net.image.ImageFetchListener;

public class ImageFetchListenerAdapter implements ImageFetchListener {
	@Override
	public void onFetchAdded(ImageView v, String url) {
	}

	@Override
	public void onFetchCompleted(ImageView v, String url, Bitmap b) {
	}

	@Override
	public void onFetchFailed(ImageView v, String url, Exception e) {
	}

	@Override
	public void onFetchProgressChanged(ImageView v, String url,
			int currentBytes, int totalBytes) {
	}
}
