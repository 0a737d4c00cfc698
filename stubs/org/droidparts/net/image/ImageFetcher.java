package org.droidparts.net.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

import org.droidparts.net.http.RESTClient;
import org.droidparts.net.image.cache.BitmapDiskCache;

/**
 * Stand-in for droidparts (not served here): fetches images on an executor, through a disk cache
 * (raw and reshaped), and sets them on views on the main thread. There is no memory cache: the
 * only caller passes none.
 */
public class ImageFetcher {
    private final Context ctx;
    private final Executor executor;
    private final RESTClient client;
    private final BitmapDiskCache diskCache;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The latest URL asked for each view, so a late fetch does not overwrite a newer one. */
    private final Map<ImageView, String> pending = new WeakHashMap<>();

    public ImageFetcher(Context ctx, Executor executor, RESTClient client, LruCache<String, Bitmap> memoryCache,
            BitmapDiskCache diskCache) {
        this.ctx = ctx.getApplicationContext();
        this.executor = executor;
        this.client = client;
        this.diskCache = diskCache;
    }

    public void attachImage(String url, ImageView view, int crossfadeMs) {
        attachImage(url, view, null, crossfadeMs, null);
    }

    public void attachImage(final String url, final ImageView view, final AbstractImageReshaper reshaper,
            final int crossfadeMs, final ImageFetchListener listener) {
        pending.put(view, url);
        if (listener != null) {
            listener.onFetchAdded(view, url);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bm = null;
                Exception error = null;
                try {
                    bm = fetch(url, reshaper);
                } catch (Exception e) {
                    error = e;
                }
                final Bitmap result = bm;
                final Exception failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!url.equals(pending.get(view))) {
                            return;
                        }
                        pending.remove(view);
                        if (failure != null) {
                            if (listener != null) {
                                listener.onFetchFailed(view, url, failure);
                            }
                            return;
                        }
                        setImage(view, result, crossfadeMs);
                        if (listener != null) {
                            listener.onFetchCompleted(view, url, result);
                        }
                    }
                });
            }
        });
    }

    /** Blocking: for a worker thread. */
    public Bitmap getImage(String url) throws Exception {
        return fetch(url, null);
    }

    private void setImage(ImageView view, Bitmap bm, int crossfadeMs) {
        Drawable prev = view.getDrawable();
        if (crossfadeMs > 0) {
            TransitionDrawable td = new TransitionDrawable(new Drawable[] {
                    prev != null ? prev : new ColorDrawable(0), new BitmapDrawable(ctx.getResources(), bm)});
            view.setImageDrawable(td);
            td.startTransition(crossfadeMs);
        } else {
            view.setImageBitmap(bm);
        }
    }

    private Bitmap fetch(String url, AbstractImageReshaper reshaper) throws Exception {
        String key = (reshaper == null) ? url : url + "#" + reshaper.getCacheId();
        Bitmap bm = null;
        byte[] cached = diskCache.get(key);
        if (cached != null) {
            bm = BitmapFactory.decodeByteArray(cached, 0, cached.length);
        }
        if (bm == null) {
            byte[] raw = diskCache.get(url);
            if (raw == null) {
                raw = client.get(url).bytes;
                diskCache.put(url, raw);
            }
            bm = BitmapFactory.decodeByteArray(raw, 0, raw.length);
            if (bm == null) {
                throw new IllegalArgumentException("Not an image: " + url);
            }
            if (reshaper != null) {
                bm = reshaper.reshape(bm);
                diskCache.put(key, bm, reshaper.getCacheFormat(url));
            }
        }
        return bm;
    }
}
