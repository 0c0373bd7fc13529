/*
 * Abstract touch listener that dims a view to 60% opacity while it is pressed and calls onClick
 * only when the finger lifts inside the view, restoring full opacity on lift or cancel.
 */
package com.qihoo.safe.connect.common;

import android.view.MotionEvent;
import android.view.View;

import com.qihoo.safe.connect.util.UiUtils;

public abstract class PressAlphaTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consume = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Consuming the down event keeps the rest of the gesture coming to this listener.
                consume = true;
                v.setAlpha(0.6f);
                break;
            case MotionEvent.ACTION_UP:
                if (UiUtils.isInside(v, event)) {
                    onClick(v);
                }
                // fall through to restore the alpha
            case MotionEvent.ACTION_CANCEL:
                consume = true;
                v.setAlpha(1.0f);
                break;
            default:
                break;
        }

        return consume;
    }

    protected abstract void onClick(View v);
}
