package com.zaldenia.playads.ui.gallery;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A gallery whose covers turn away and shrink with their distance from the centre.
 */
@SuppressWarnings("deprecation")
public class CoverFlowGallery extends Gallery {

    private static final int MAX_ROTATION = 60;
    private static final float MIN_SCALE = 0.7f;
    private final Camera camera = new Camera();

    public CoverFlowGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        int centre = getWidth() / 2;
        int childCentre = child.getLeft() + child.getWidth() / 2;
        // offset is -1 at the left edge, 0 at the centre and 1 at the right edge, clamped beyond
        // that. An unmeasured width of 0 gives 0, avoiding division by zero.
        float offset = (centre == 0) ? 0 : Math.max(-1f, Math.min(1f, (childCentre - centre) / (float) centre));
        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);
        Matrix m = t.getMatrix();
        camera.save();
        camera.rotateY(-offset * MAX_ROTATION);
        camera.getMatrix(m);
        camera.restore();
        // For example, offset 1 gives scale 0.7 and offset 0.5 gives 0.85.
        float scale = 1f - (1f - MIN_SCALE) * Math.abs(offset);
        m.postScale(scale, scale);
        // Moves the child's centre to the origin before the rotation and scale, then back, so it
        // turns about its own centre.
        m.preTranslate(-child.getWidth() / 2f, -child.getHeight() / 2f);
        m.postTranslate(child.getWidth() / 2f, child.getHeight() / 2f);
        return true;
    }
}
