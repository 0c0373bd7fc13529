// Stand-in for the chartkit chart library's chartkit.core.renderer.ChartComponent (library not available here).
package chartkit.core.renderer;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.view.MotionEvent;

/** Something a chart view draws in its bounds, less the padding, and that may react to touches. */
public abstract class ChartComponent {
    protected float paddingLeft, paddingTop, paddingRight, paddingBottom;
    protected float width, height;

    public void setPadding(float left, float top, float right, float bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public void setChartRange(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public abstract void render(Canvas canvas);

    /** Returns true when the touch changed the component, so it must be drawn again. */
    public boolean onTouch(MotionEvent event) {
        return false;
    }

    protected static float dp(float value) {
        return value * Resources.getSystem().getDisplayMetrics().density;
    }
}
