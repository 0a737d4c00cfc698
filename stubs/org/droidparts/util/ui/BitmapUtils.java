package org.droidparts.util.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/** Stand-in for droidparts (not served here): bitmap helpers. */
public final class BitmapUtils {

    /** A copy with its corners rounded to the radius, transparent outside. */
    public static Bitmap getRounded(Bitmap bm, int radiusPx) {
        Bitmap out = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawRoundRect(new RectF(0, 0, bm.getWidth(), bm.getHeight()), radiusPx, radiusPx, paint);
        return out;
    }

    private BitmapUtils() {
    }
}
