/*
 * Lets the user zoom and pan a picture by changing one Matrix that is used as the image matrix.
 * fitToView resets that matrix to a centred fit and saves its scale as baseScale, which sets the
 * zoom range in onScale. Touches are handled here only after initialize() has created the
 * ScaleGestureDetector and while a drawable is set; otherwise they go to ImageView. Each pinch or
 * one-finger drag posts onto the matrix and then goes through applyMatrix, which centres the
 * picture or holds it against the view edges. lastX and lastY carry the previous pointer position
 * from one event to the next.
 */
package com.qihoo.safe.connect.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView for a full-size photo: the picture is fitted and centred, can be zoomed with two
 * fingers (1x to 4x of the fitted size) and moved with one; a double tap returns to the fit.
 */
public class PhotoView extends ImageView {
    /**
     * Upper zoom limit as a multiple of baseScale; with a fitted scale of 0.5, pinching stops at
     * 2.0.
     */
    private static final float MAX_ZOOM = 4f;

    /**
     * The only transform for the picture; gestures post onto it and fitToView replaces it
     * entirely.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Null until initialize() runs, and onTouchEvent hands events to ImageView while it is null.
     */
    private ScaleGestureDetector scaleDetector;
    /**
     * Scale of the fitted picture and the lower zoom limit; it stays 1 until a fit succeeds.
     */
    private float baseScale = 1f;
    private float lastX;
    private float lastY;
    /**
     * Event time of the previous ACTION_DOWN; a new down less than 300 ms later counts as a double
     * tap.
     */
    private long lastTapTime;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // MATRIX scale type is required, or ImageView would apply its own fit and ignore
        // setImageMatrix.
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Starts listening for zoom and drag gestures and shows the picture fitted to the view.
     */
    public void initialize() {
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Only uniform scales and translations are posted, so the X scale stands for both
                // axes.
                float current = currentScale();
                float factor = detector.getScaleFactor();
                // Example: baseScale 0.5, current 1.8 and factor 1.5 give 2.7, which is clamped to
                // 2.0; posting 2.0 / 1.8 then lands exactly on the limit.
                float target = Math.max(baseScale, Math.min(baseScale * MAX_ZOOM, current * factor));
                // Scaling about the focus point keeps the spot between the fingers fixed on
                // screen.
                matrix.postScale(target / current, target / current, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        // Does nothing while the view has no size yet; onSizeChanged repeats the fit after layout.
        fitToView();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new picture always starts from the fit, not from the previous picture's zoom.
        fitToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitToView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scaleDetector == null || getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // The detector sees every event before the switch, so it can track pointer downs and ups.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Downs 250 ms apart reset to the fit, and the second down still starts a new
                // drag.
                if (event.getEventTime() - lastTapTime < 300) {
                    fitToView();
                }
                lastTapTime = event.getEventTime();
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // During a pinch or with two fingers down, positions are still recorded but no
                // translation is applied, so the picture does not jump when a finger lifts.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyMatrix();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen continues the drag from where it is.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
        }
        // Returning true keeps the gesture here, so the later MOVE and POINTER events arrive.
        return true;
    }

    private float currentScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void fitToView() {
        Drawable drawable = getDrawable();
        // The size is zero before layout, and a drawable without an intrinsic size gives no
        // rectangle to fit.
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF target = new RectF(0, 0, getWidth(), getHeight());
        // CENTER keeps the aspect ratio: a 2000x1000 picture in a 1000x1000 view gets scale 0.5
        // and is moved down by 250.
        matrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
        baseScale = currentScale();
        setImageMatrix(matrix);
    }

    /**
     * Keeps the picture over the view: a picture smaller than the view is centred on that axis,
     * a larger one cannot be dragged past its edges.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        // Reached only through onTouchEvent after its drawable check, so the drawable is not null
        // here.
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        float dx = 0;
        float dy = 0;
        if (rect.width() <= getWidth()) {
            // Example: a picture 600 wide in a 1000-wide view with its left edge at 100 gets dx =
            // 200 - 100 = 100, which centres it.
            dx = (getWidth() - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.height() <= getHeight()) {
            dy = (getHeight() - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        // The correction is posted after the gesture's own change, so only the corrected position
        // is shown.
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }
}
