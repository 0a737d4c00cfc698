/*
 * Shows a surface placed above its window with a transparent format, on which an overlay bitmap is
 * stretched to the screen size. Each touch erases a circle from that bitmap, so content beneath
 * shows through. A background thread is started when the surface is created and stopped when it is
 * destroyed. On each frame it clears the canvas, draws the bitmap and an overlay button at the
 * current alpha, then advances any fade. The overlay image, overlay button and fading listener
 * need to be set before drawing or fading begins, and isClearedPercent lets callers poll how much
 * of the bitmap has been erased.
 */
package com.zaldenia.playads.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.zaldenia.playads.util.Res;
import com.zaldenia.playads.util.ScreenUtil;

import org.droidparts.util.L;

public class ScratchView extends SurfaceView implements
        SurfaceHolder.Callback {

    public interface Listener {

        void onFadeInComplete();

        void onFadeInStart();

        void onFadeOutComplete();
    }

    /**
     * Alpha units removed per elapsed millisecond while fading out; starting from 255, about 490
     * ms of frames bring alpha to 10 or below.
     */
    private static final float FADE_AMOUNT = 0.5F;
    private int holeRadiusPx;
    private boolean bTouchEnabled = false;

    private SurfaceViewThread mViewThread;
    private Paint mPaint;
    private Rect mViewRect;
    private Rect mScratchRect;
    private int mViewAlpha = 0;
    private int mViewWidth;
    private int mViewHeight;
    private Bitmap mOverlayBitamp;
    private View mOverlayButton; //drawn on top of the overlay
    private int mOverlayW;
    private int mOverlayH;
    /**
     * Buffer for one row of overlay pixels, reused by isClearedPercent for each getPixels call.
     */
    private int[] mOverlayPixels;
    private int mCurrentAmountTransparent;
    private int mMinAmountTransparent;
    private Listener mFadingListener;
    private boolean bFadingIn;
    private boolean bFadingOut;
    /**
     * Set only when a fade-out completes and never reset here; afterwards doDraw draws nothing and
     * onTouchEvent returns false.
     */
    private boolean bViewCanBeDiscarded;
    /**
     * Time of the previous updateAlpha call, written on the draw thread; the gap between calls
     * drives the fade-out speed.
     */
    long mLastUpdate;

    public ScratchView(Context context) {
        super(context);
        init(context);
    }

    public ScratchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScratchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        getHolder().addCallback(this);
        // Keeps the surface above the window and transparent, so erased areas reveal what lies
        // beneath.
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        mViewThread = new SurfaceViewThread(getHolder(), this);
        mPaint = new Paint();
        // The screen size, not the view's laid-out size, is used both as the draw target and as
        // the scale for touch coordinates.
        mViewHeight = ScreenUtil.getScreenHeight(context);
        mViewWidth = ScreenUtil.getScreenWidth(context);
        holeRadiusPx = context.getResources().getDimensionPixelSize(Res.dimen(context, "al_scratch_screen_hole_radius"));
        mViewRect = new Rect(0, 0, mViewWidth, mViewHeight);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false when touch is disabled, the view is discarded or there is no overlay
        // leaves the event to other handlers; otherwise every touch event, including moves,
        // punches a hole.
        if (!bTouchEnabled || bViewCanBeDiscarded || mOverlayBitamp == null)
            return false;

        punchHole(mOverlayBitamp, event.getX(), event.getY(), holeRadiusPx);
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A Thread can run only once, so a thread that finished after an earlier surface destroy
        // is replaced before it is started.
        if (mViewThread.getState() == Thread.State.TERMINATED) {
            mViewThread = new SurfaceViewThread(getHolder(), this);
        }
        mViewThread.setRunning(true);
        try {
            // If the thread is already alive, start throws and the existing thread keeps looping
            // with running set to true.
            mViewThread.start();
        } catch (IllegalThreadStateException e) {
            L.d("Scratch thread is already started.");
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;
        // Loops until join returns without interruption, so the draw thread has stopped before the
        // surface is torn down.
        while (retry) {
            try {
                mViewThread.setRunning(false);
                mViewThread.interrupt();
                mViewThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    public void setOverlayImage(Bitmap bitmap) {

        // An immutable bitmap cannot be drawn into, so a mutable copy is made and the original is
        // recycled; the caller's bitmap is unusable afterwards.
        if (bitmap.isMutable()) {
            mOverlayBitamp = bitmap;
        } else {
            mOverlayBitamp = bitmap.copy(bitmap.getConfig(), true);
            bitmap.recycle();
        }

        mOverlayW = mOverlayBitamp.getWidth();
        mOverlayH = mOverlayBitamp.getHeight();
        mOverlayPixels = new int[mOverlayW];
        // The source rect covers the whole bitmap, and doDraw stretches it onto the screen-sized
        // mViewRect.
        mScratchRect = new Rect(0, 0, mOverlayW, mOverlayH);
    }

    public Bitmap getOverlayImage() {
        return mOverlayBitamp;
    }

    public void setOverlayButton(View view) {
        mOverlayButton = view;
    }

    public void destroyOverlayImage() {

        // After this, onTouchEvent, doDraw and isClearedPercent all behave as if no overlay was
        // ever set.
        if (mOverlayBitamp != null) {
            mOverlayBitamp.recycle();
        }
        mOverlayBitamp = null;
    }

    private void punchHole(Bitmap dst, float x, float y, float radius) {

        Canvas canvas = new Canvas(dst);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // CLEAR mode makes every pixel under the circle fully transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Touch coordinates are in screen pixels and are scaled to bitmap pixels; for example, a
        // 540-wide bitmap on a 1080-wide screen maps x=600 to 300. The radius is not scaled, so it
        // is drawn twice as large on screen in that case.
        float dx = x * ((float) mOverlayW / (float) mViewWidth);
        float dy = y * ((float) mOverlayH / (float) mViewHeight);
        canvas.drawCircle(dx, dy, radius, paint);
    }

    public boolean isClearedPercent(float percent) {
        if (mOverlayBitamp == null || mOverlayPixels == null || mOverlayBitamp.isRecycled()) {
            return false;
        }

        if (mOverlayBitamp != null) {

            try {
                mCurrentAmountTransparent = 0;
                // percent is a fraction; for example, 0.6 on a 100x200 bitmap needs 12000
                // transparent pixels, and 0 returns true at the first transparent pixel.
                mMinAmountTransparent = (int) (mOverlayW * mOverlayH * percent);

                for (int y = 0; y < mOverlayH; y++) {
                    // Re-checked on every row, so a bitmap destroyed during the scan ends the
                    // count with false.
                    if (mOverlayBitamp == null || mOverlayPixels == null || mOverlayBitamp.isRecycled()) {
                        return false;
                    }
                    mOverlayBitamp.getPixels(mOverlayPixels, 0, mOverlayW, 0, y, mOverlayW, 1);

                    for (int x = 0; x < mOverlayPixels.length; x++) {
                        // The second test matches only 0xFF000000, because adding 0x01000000
                        // overflows that int to zero.
                        if (mOverlayPixels[x] == 0 // completely transparent
                                || mOverlayPixels[x] + 0x01000000 == 0) {
                            mCurrentAmountTransparent++;
                            // Returns as soon as the threshold is reached, so low percentages stop
                            // after few rows.
                            if (mCurrentAmountTransparent >= mMinAmountTransparent) {
                                return true;
                            }
                        }
                    }
                }
            } catch (NullPointerException exception) {
                // Either exception ends the scan, which then returns false.
                L.d("View thread has been terminated");
            } catch (IllegalStateException exception) {
                L.d("View thread has been terminated due to the surface pixels recycling completed");
            }
        }

        return false;
    }

    public void setFadingListener(Listener listener) {
        mFadingListener = listener;
    }

    public void setVisible(boolean value) {
        // Changes alpha at once, with no fade and no listener callback.
        mViewAlpha = value ? 255 : 0;
    }

    public void fadeIn() {
        bFadingIn = true;
        // The listener must already be set; the jump to full alpha happens on the draw thread's
        // next updateAlpha.
        mFadingListener.onFadeInStart();
    }

    public void fadeOut() {
        // From here, each updateAlpha on the draw thread lowers alpha according to the time
        // elapsed since the previous frame.
        bFadingOut = true;
    }

    public void setTouchEnabled(boolean value) {
        bTouchEnabled = value;
    }

    public boolean isTouchEnabled() {
        return bTouchEnabled;
    }

    /**
     * Runs on the draw thread with a locked canvas; the overlay button must be set whenever a
     * bitmap is present, because it is drawn on every frame.
     */
    void doDraw(Canvas canvas) {
        if (canvas != null && mOverlayBitamp != null && !bViewCanBeDiscarded) {
            if (!mOverlayBitamp.isRecycled()) {
                mPaint.setAlpha(mViewAlpha);
                canvas.drawBitmap(mOverlayBitamp, mScratchRect, mViewRect,
                        mPaint);
                // Drawn after the bitmap so it sits above the overlay, and mPaint's alpha does not
                // apply to it.
                mOverlayButton.draw(canvas);
            } else {
                return;
            }
        }
    }

    void updateAlpha() {
        long now = System.currentTimeMillis();
        // Milliseconds since the previous frame; the first frame measures from the moment the
        // thread started.
        int elapsedTime = (int) (now - mLastUpdate);

        if (bFadingIn) {
            // A fade-in completes within a single frame.
            mViewAlpha = 255;
            bFadingIn = false;
            mFadingListener.onFadeInComplete();
        } else if (bFadingOut) {
            // For example, 15 ms at 0.5 removes 7.5, and the compound assignment truncates, so 255
            // becomes 247.
            mViewAlpha -= elapsedTime * FADE_AMOUNT;
            // Snaps to 0 once alpha is at or below 10, then marks the view discardable so drawing
            // and touch handling stop.
            if (mViewAlpha <= 10) {
                mViewAlpha = 0;
                bFadingOut = false;
                bViewCanBeDiscarded = true;
                mFadingListener.onFadeOutComplete();
            }
        }

        mLastUpdate = now;
    }

    /**
     * Draw loop that runs while running is true, drawing one frame per lockCanvas with no sleep
     * between frames.
     */
    static class SurfaceViewThread extends Thread {

        private SurfaceHolder mSurfHolder;
        private ScratchView mView;
        /**
         * volatile so that setRunning(false), called from the surface callback, is seen by the
         * loop.
         */
        private volatile boolean running = false;

        public SurfaceViewThread(SurfaceHolder surfaceHolder,
                                 ScratchView panel) {
            mSurfHolder = surfaceHolder;
            mView = panel;
        }

        public void setRunning(boolean run) {
            running = run;
        }

        @Override
        public void run() {
            Canvas c = null;
            mView.mLastUpdate = System.currentTimeMillis();
            while (running) {
                try {
                    // When lockCanvas returns null the frame is skipped, but unlockCanvasAndPost
                    // is still attempted with null and any exception is swallowed.
                    c = mSurfHolder.lockCanvas();
                    synchronized (mSurfHolder) {
                        if (c != null) {
                            // Wipes the previous frame to full transparency so holes and fading
                            // reveal what lies beneath.
                            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            mView.doDraw(c);
                            mView.updateAlpha();
                        }
                    }
                } finally {
                    try {
                        mSurfHolder.unlockCanvasAndPost(c);
                    } catch (Exception e) {
                        // catch quietly
                    }
                }
            }
        }
    }
}
