/*
 * Loads remote images into ImageViews through the droidparts image fetcher, using a background
 * executor, a REST client and the default disk bitmap cache. Each attach method picks one fixed
 * reshape: none, 2x upscaling, or upscaling followed by corner rounding. The reshapers are built
 * once per fetcher, and each reports its own cache id. Every reshaped image is cached as PNG.
 */
package com.zaldenia.playads.http.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;
import android.widget.ImageView;

import org.droidparts.concurrent.thread.BackgroundThreadExecutor;
import org.droidparts.net.http.RESTClient;
import org.droidparts.net.image.AbstractImageReshaper;
import org.droidparts.net.image.ImageFetchListener;
import org.droidparts.net.image.cache.BitmapDiskCache;
import org.droidparts.util.ResourceUtils;
import org.droidparts.util.ui.BitmapUtils;

public class ImageFetcher extends org.droidparts.net.image.ImageFetcher {
	private static final int CROSSFADE = 300;
	private static final int CORNER_RADIUS = 20;
	/**
	 * Integer arithmetic gives 20*2 - 20/2 = 40 - 10 = 30 dp for the 2x rounded shape, rather than
	 * a straight doubling to 40.
	 */
	private static final int X2_CORNER_RADIUS = CORNER_RADIUS * 2 - CORNER_RADIUS / 2;

	private final ImageReshaper x2Reshaper = new UpscalingReshaper(2);
	private final ImageReshaper roundingReshaper;
	private final ImageReshaper x2RoundingReshaper;

	public ImageFetcher(Context ctx) {
		// The executor is created with 2 as its size.
		super(ctx, new BackgroundThreadExecutor(2, "ImageFetcher-Fetch"),
				new RESTClient(ctx), null, BitmapDiskCache
						.getDefaultInstance(ctx));
		// Radii are converted from dp to pixels once, here, so the rounded shapes depend on screen
		// density.
		this.roundingReshaper = new UpscalingRoundingReshaper(1,
				ResourceUtils.dpToPx(ctx, CORNER_RADIUS));
		this.x2RoundingReshaper = new UpscalingRoundingReshaper(2,
				ResourceUtils.dpToPx(ctx, X2_CORNER_RADIUS));
	}

	public void attachAsIs(String fetchUrl, ImageView destView,
			ImageFetchListener l) {
		// No reshaper and no crossfade are used, so the image is shown as downloaded.
		attachImage(fetchUrl, destView, null, 0, l);
	}

	public void attachAsIs(String fetchUrl, ImageView destView, boolean animate) {
		// Uses a crossfade of CROSSFADE (300) when animate is true and 0 otherwise; no listener is
		// passed on this path.
		attachImage(fetchUrl, destView, animate ? CROSSFADE : 0);
	}

	public void attachX2(String fetchUrl, ImageView destView, ImageFetchListener l) {
		attachImage(fetchUrl, destView, x2Reshaper, 0, l);
	}

	public void attachRounded(String fetchUrl, ImageView destView,
			ImageFetchListener l) {
		attachImage(fetchUrl, destView, roundingReshaper, 0, l);
	}

	public void attachX2Rounded(String fetchUrl, ImageView destView,
			ImageFetchListener l) {
		attachImage(fetchUrl, destView, x2RoundingReshaper, 0, l);
	}

	private static abstract class ImageReshaper extends AbstractImageReshaper {
		@Override
		public Pair<Bitmap.CompressFormat, Integer> getCacheFormat(String originalUrl) {
			// PNG keeps the alpha channel, so the transparent corners made by rounding survive in
			// the cache.
			return PNG;
		}

		@Override
		public int getImageWidthHint() {
			return 0;
		}

		@Override
		public int getImageHeightHint() {
			return 0;
		}
	}

	private static class UpscalingReshaper extends ImageReshaper {
		private final int ratio;

		UpscalingReshaper(int ratio) {
			this.ratio = ratio;
		}

		@Override
		public String getCacheId() {
			// For example, ratio 2 gives "x2"; the rounding subclass appends to this id.
			return "x" + ratio;
		}

		@Override
		public Bitmap reshape(Bitmap raw) {
			// Multiplies both sides by the ratio with filtering on. For example, 100x60 at ratio 2
			// becomes 200x120.
			return Bitmap.createScaledBitmap(raw, raw.getWidth() * ratio, raw.getHeight() * ratio, true);
		}
	}

	private static class UpscalingRoundingReshaper extends UpscalingReshaper {
		private final int radius;

		UpscalingRoundingReshaper(int ratio, int radius) {
			super(ratio);
			this.radius = radius;
		}

		@Override
		public String getCacheId() {
			// For example, ratio 2 with a 60 px radius gives "x2-round-60", so the id also changes
			// with the pixel radius.
			return super.getCacheId() + "-round-" + radius;
		}

		@Override
		public Bitmap reshape(Bitmap raw) {
			// Scales first and then rounds, so the pixel radius applies to the upscaled bitmap.
			Bitmap reshaped = super.reshape(raw);
			return BitmapUtils.getRounded(reshaped, radius);
		}
	}
}
