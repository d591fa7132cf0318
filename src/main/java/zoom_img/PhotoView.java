/*
 * Three matrices drive the picture. base fits it into the view and is rebuilt by fit on a new
 * drawable or size change. zoom holds the user's scale and pan in view coordinates. draw is base
 * followed by zoom and is handed to setImageMatrix. Each gesture changes zoom and then calls
 * apply, which recentres or clamps the picture and folds that correction back into zoom. getScale
 * reads the zoom factor over the fitted size, so 1 means not zoomed.
 */
package zoom_img;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that shows its picture fitted to the view and, once enable() was called, lets the
 * user pinch or double-tap to zoom (1x to 4x) and drag the zoomed picture. A single tap still
 * reaches the click listener and a long press the long-click listener.
 */
public class PhotoView extends ImageView {
    /**
     * Upper bound of the zoom relative to the fitted size; onScale keeps the lower bound at 1.
     */
    private static final float MAX_SCALE = 4f;

    private boolean zoomEnabled;
    /**
     * Fit-to-view transform, set only by fit.
     */
    private final Matrix base = new Matrix();
    /**
     * The user's zoom and pan, applied after base; identity means the fitted picture.
     */
    private final Matrix zoom = new Matrix();
    /**
     * Rebuilt from base and zoom by every apply call.
     */
    private final Matrix draw = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PhotoView(Context context) {
        super(context);
        // MATRIX makes the view use the matrix set in apply without scaling the picture itself.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the product, not the factor: at scale 3.5 with factor 1.5, the target
                // 5.25 becomes 4, and factor = 4 / 3.5 ≈ 1.143 lands exactly on 4.
                float target = Math.max(1f, Math.min(MAX_SCALE, getScale() * detector.getScaleFactor()));
                float factor = target / getScale();
                zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (getScale() > 1f) {
                    // dx and dy run opposite to the finger's movement, so they are negated to drag
                    // the picture with it; apply then stops it at the edges. At 1x, dragging is
                    // ignored.
                    zoom.postTranslate(-dx, -dy);
                    apply();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles: any zoom returns to the fitted picture, otherwise the
                // picture doubles around the tapped point.
                if (getScale() > 1f) {
                    zoom.reset();
                } else {
                    zoom.postScale(2f, 2f, e.getX(), e.getY());
                }
                apply();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only once a double tap is ruled out, so a double tap never also clicks.
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }
        });
    }

    /**
     * Turns on pinch, double-tap and drag.
     */
    public void enable() {
        zoomEnabled = true;
    }

    /**
     * zoom only ever gets equal x and y scale factors, so the x scale stands for both.
     */
    private float getScale() {
        float[] v = new float[9];
        zoom.getValues(v);
        return v[Matrix.MSCALE_X];
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The ImageView constructor runs before this class's fields are set, so a call made from
        // it sees zoom as null.
        if (zoom != null) {
            // A new picture always starts unzoomed.
            zoom.reset();
            fit();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Same constructor-time null case as in setImageDrawable.
        if (zoom != null) {
            fit();
        }
    }

    /**
     * Base matrix: the picture centred and scaled to fit inside the view.
     */
    private void fit() {
        Drawable d = getDrawable();
        // Waits for a laid-out view and a drawable with a real size; drawables without an
        // intrinsic size report non-positive values.
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        // CENTER keeps the aspect ratio. A 1000x500 picture in a 500x500 view is scaled by 0.5 to
        // 500x250 and moved down 125.
        base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        apply();
    }

    /**
     * Keeps the zoomed picture over the view (no empty margin while it is larger than the view),
     * then draws with base and zoom combined.
     */
    private void apply() {
        Drawable d = getDrawable();
        if (d != null) {
            draw.set(base);
            draw.postConcat(zoom);
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            // r is now the picture's rectangle on screen under base and zoom.
            draw.mapRect(r);
            float dx = 0, dy = 0;
            // A picture no wider than the view is centred. A wider one has any gap at the edges
            // closed: in a 500-wide view, an 800-wide picture whose left edge is at 30 gets dx =
            // -30.
            if (r.width() <= getWidth()) {
                dx = (getWidth() - r.width()) / 2 - r.left;
            } else if (r.left > 0) {
                dx = -r.left;
            } else if (r.right < getWidth()) {
                dx = getWidth() - r.right;
            }
            // Same rule vertically.
            if (r.height() <= getHeight()) {
                dy = (getHeight() - r.height()) / 2 - r.top;
            } else if (r.top > 0) {
                dy = -r.top;
            } else if (r.bottom < getHeight()) {
                dy = getHeight() - r.bottom;
            }
            // The shift goes into zoom so the correction carries into the next gesture, and into
            // draw so this frame matches.
            zoom.postTranslate(dx, dy);
            draw.postTranslate(dx, dy);
        }
        // With no drawable, draw keeps the matrix from the last apply.
        setImageMatrix(draw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before enable(), touches are handled as by any ImageView, including clicks.
        if (!zoomEnabled) {
            return super.onTouchEvent(event);
        }
        // Both detectors see every event; the scale detector goes first.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While the picture is zoomed, the parent must not take drags as its own scrolling; at 1x
        // it may still take swipes.
        if (getScale() > 1f && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Every event is consumed; clicks and long clicks come from the gesture callbacks instead.
        return true;
    }
}
