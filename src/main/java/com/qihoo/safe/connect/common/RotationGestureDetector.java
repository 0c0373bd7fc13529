/*
 * Turns two-finger touch movement into rotation steps. Each pointer down or pointer up event that
 * reports two pointers records a baseline slope. Each move compares the angle of the new slope
 * with the last one and reports the difference to the listener.
 */
package com.qihoo.safe.connect.common;

import android.view.MotionEvent;

public class RotationGestureDetector {
    private float firstX, firstY;
    private float secondX, secondY;

    private float previousSlope, currentSlope;

    private RotateListener listener;

    public RotationGestureDetector(RotateListener listener) {
        this.listener = listener;
    }

    public void onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                if (ev.getPointerCount() == 2) {
                    previousSlope = calculateSlope(ev);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getPointerCount() > 1) {
                    currentSlope = calculateSlope(ev);

                    // For example, a slope of 1 (45 degrees) changing to 1.732 (60 degrees) gives
                    // 15. Because atan only spans -90 to 90, crossing the vertical jumps near
                    // ±180, which the 120 check drops. The baseline is updated either way. The
                    // pivot is the midpoint of the points read by the last calculateSlope call.
                    double angle = Math.toDegrees(Math.atan(currentSlope)) - Math.toDegrees(Math.atan(previousSlope));
                    //忽略干扰
                    if (Math.abs(angle) <= 120) {
                        listener.onRotate((float) angle, (firstX + secondX) / 2f, (firstY + secondY) / 2f);
                    }
                    previousSlope = currentSlope;
                }
                break;
        }
    }

    /**
     * As a side effect, this stores both pointer positions for the pivot. Equal x values give an
     * infinite slope through float division, which atan maps to ±90 degrees.
     */
    private float calculateSlope(MotionEvent event) {
        firstX = event.getX(0);
        firstY = event.getY(0);

        secondX = event.getX(1);
        secondY = event.getY(1);

        return (secondY - firstY) / (secondX - firstX);
    }
}
