// Stand-in for the chartkit chart library's plot grid (chartkit.core.renderer; library not available here).
package chartkit.core.renderer;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import chartkit.core.renderer.type.LineStyle;

/** The horizontal lines at each step of the data axis; hidden until shown. */
public class PlotGrid {
    private final Paint horizontalLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean horizontalLinesVisible;
    private LineStyle horizontalLineStyle = LineStyle.SOLID;

    public PlotGrid() {
        horizontalLinePaint.setStyle(Paint.Style.STROKE);
        horizontalLinePaint.setColor(0xFFDDDDDD);
    }

    public void showHorizontalLines() {
        horizontalLinesVisible = true;
    }

    public Paint getHorizontalLinePaint() {
        return horizontalLinePaint;
    }

    public void setHorizontalLineStyle(LineStyle style) {
        horizontalLineStyle = style;
    }

    public void drawHorizontalLine(Canvas canvas, float left, float right, float y) {
        if (horizontalLinesVisible) {
            float unit = Math.max(1f, horizontalLinePaint.getStrokeWidth()) * 3;
            horizontalLinePaint.setPathEffect(horizontalLineStyle == LineStyle.DASH
                    ? new DashPathEffect(new float[]{unit * 2, unit}, 0) : null);
            canvas.drawLine(left, y, right, y, horizontalLinePaint);
        }
    }
}
