/*
 * Builds the views for a cover-flow gallery of promos, one image view per item, each showing the
 * promo icon with a faded mirror image below it. getView recycles or inflates a fixed-size cell,
 * clears it, and asks the image fetcher for the icon. The fetch listener passes the loaded bitmap
 * through createReflectedImage before showing it, so the reflection is added on arrival rather
 * than at bind time.
 */
package com.zaldenia.playads.delegate.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import com.zaldenia.playads.http.image.ImageFetchListenerAdapter;
import com.zaldenia.playads.http.image.ImageFetcher;
import com.zaldenia.playads.model.Promo;
import com.zaldenia.playads.util.Res;

import org.droidparts.adapter.widget.ArrayAdapter;
import org.droidparts.util.ResourceUtils;

public class CoverGalleryAdapter extends ArrayAdapter<Promo> {

    private final static int ITEM_SIZE_DP = 128;
    public static final int ITEM_SPACING_DP = -20;

    private final ImageFetcher imageFetcher;

    public CoverGalleryAdapter(Context context, ImageFetcher imageFetcher) {
        super(context);
        this.imageFetcher = imageFetcher;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is sized once at creation: 128dp wide and 1.5 times as tall, e.g. at density
        // 2.0 that is 256 x 384 px. Recycled cells keep those params.
        if (convertView == null) {
            convertView = layoutInflater.inflate(Res.layout(getContext(), "al_view_cover_flow_item"), null);
            int size = ResourceUtils.dpToPx(getContext(), ITEM_SIZE_DP);
            Gallery.LayoutParams params = new Gallery.LayoutParams(size, (int) (size * 1.5));
            convertView.setLayoutParams(params);
        }
        ImageView imageView = (ImageView) convertView;
        // Clears the previous promo's bitmap so a recycled cell shows nothing until this item's
        // icon arrives.
        imageView.setImageDrawable(null);
        Promo promo = getItem(position);
        final ImageFetchListenerAdapter imageFetchListenerAdapter = new ImageFetchListenerAdapter() {
            @Override
            public void onFetchCompleted(ImageView imageView, String url, Bitmap resultBitmap) {
                imageView.setImageBitmap(createReflectedImage(resultBitmap));
            }
        };
        imageFetcher.attachX2Rounded(promo.getIconUrl(), imageView, imageFetchListenerAdapter);
        return imageView;
    }

    /**
     * Output is the original plus half its height again. E.g. 200x200 in gives 200x300 out: rows
     * 0-199 are the original, 200-203 the gap, and the flipped lower half starts at row 204.
     */
    public Bitmap createReflectedImage(Bitmap originalImage) {
        final int reflectionGap = 4;

        int width = originalImage.getWidth();
        int height = originalImage.getHeight();

        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);

        // Takes only the bottom half of the source, flipped by the -1 y scale, so the reflection
        // mirrors the part nearest to it.
        Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height / 2, width, height / 2, matrix, false);

        Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + height / 2), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapWithReflection);
        canvas.drawBitmap(originalImage, 0, 0, null);
        Paint defaultPaint = new Paint();
        canvas.drawRect(0, height, width, height + reflectionGap, defaultPaint);

        canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);

        Paint paint = new Paint();
        // The gradient runs from alpha 0x70 at the bottom edge of the original to fully
        // transparent at the bottom, so the reflection fades out downward.
        LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0, bitmapWithReflection.getHeight() + reflectionGap, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        // Set the Transfer mode to be porter duff and destination in
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Draw a rectangle using the paint with our linear gradient
        canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + reflectionGap, paint);

        return bitmapWithReflection;
    }

    /**
     * Depends only on the distance from centre: offset 0 gives 1, ±1 gives 0.5, ±2 gives 0.25.
     */
    public float getScale(boolean focused, int offset) {
        /* Formula: 1 / (2 ^ |offset|) */
        return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
    }
}
