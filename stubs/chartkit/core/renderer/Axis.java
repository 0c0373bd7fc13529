// Stand-in for the chartkit chart library's axis base (chartkit.core.renderer; library not available here).
package chartkit.core.renderer;

import android.content.res.Resources;
import android.graphics.Paint;

/** An axis line and the paint of its labels. */
public class Axis {
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean axisVisible = true;

    public Axis() {
        axisPaint.setColor(0xFF999999);
        tickLabelPaint.setColor(0xFF999999);
        tickLabelPaint.setTextSize(12 * Resources.getSystem().getDisplayMetrics().scaledDensity);
    }

    public void hideAxis() {
        axisVisible = false;
    }

    public boolean isAxisVisible() {
        return axisVisible;
    }

    public Paint getAxisPaint() {
        return axisPaint;
    }

    public Paint getTickLabelPaint() {
        return tickLabelPaint;
    }
}
