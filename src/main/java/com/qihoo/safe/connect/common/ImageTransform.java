/*
 * Value holder for an image's start and end rectangles, clip and bounds rectangles, a focus point,
 * start and end scale and scale type, kept in package-private fields.
 */
package com.qihoo.safe.connect.common;

import android.graphics.PointF;
import android.graphics.RectF;
import android.widget.ImageView;

public class ImageTransform
{
    RectF startRect = new RectF();
    RectF endRect = new RectF();
    RectF clipRect = new RectF();
    RectF boundsRect = new RectF();
    PointF focusPoint = new PointF();
    float startScale;
    ImageView.ScaleType scaleType;
    float endScale;

    /**
     * Copies each rectangle and the point with set, so later changes to the caller's objects do
     * not alter this transform.
     */
    public ImageTransform(RectF startRect, RectF endRect, RectF clipRect, RectF boundsRect, PointF focusPoint,
            float startScale, float endScale, ImageView.ScaleType scaleType)
    {
        this.startRect.set(startRect);
        this.endRect.set(endRect);
        this.clipRect.set(clipRect);
        this.startScale = startScale;
        this.scaleType = scaleType;
        this.endScale = endScale;
        this.boundsRect.set(boundsRect);
        this.focusPoint.set(focusPoint);
    }
}
