// Stand-in for the chartkit chart library's chartkit.core.chart.LineSeries (library not available here).
package chartkit.core.chart;

import android.content.res.Resources;
import android.graphics.Paint;

import java.util.List;

import chartkit.core.renderer.type.PointShape;

/** One line of values, one per category, with its line, point and label paints. */
public class LineSeries {
    private final String key;
    private final List<Double> dataSet;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PointShape dotStyle = PointShape.DOT;
    private float dotRadius;
    private boolean labelVisible = true;

    public LineSeries(String key, List<Double> dataSet, int color) {
        this.key = key;
        this.dataSet = dataSet;
        float density = Resources.getSystem().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(density);
        dotRadius = 3 * density;
        labelPaint.setTextSize(10 * Resources.getSystem().getDisplayMetrics().scaledDensity);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        for (Paint paint : new Paint[]{linePaint, dotPaint, labelPaint}) {
            paint.setColor(color);
        }
    }

    public String getKey() {
        return key;
    }

    public List<Double> getDataSet() {
        return dataSet;
    }

    public Paint getLinePaint() {
        return linePaint;
    }

    public Paint getDotPaint() {
        return dotPaint;
    }

    public Paint getLabelPaint() {
        return labelPaint;
    }

    public void setDotStyle(PointShape style) {
        dotStyle = style;
    }

    public PointShape getDotStyle() {
        return dotStyle;
    }

    public void setDotRadius(float radius) {
        dotRadius = radius;
    }

    public float getDotRadius() {
        return dotRadius;
    }

    public void setLabelVisible(boolean visible) {
        labelVisible = visible;
    }

    public boolean isLabelVisible() {
        return labelVisible;
    }
}
