// Stand-in for the chartkit chart library's chartkit.core.chart.BaseChart (library not available here).
package chartkit.core.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import chartkit.core.event.record.ChartHit;
import chartkit.core.event.record.PointRecord;
import chartkit.core.event.record.PositionRecord;
import chartkit.core.renderer.CategoryAxis;
import chartkit.core.renderer.ChartComponent;
import chartkit.core.renderer.DataAxis;
import chartkit.core.renderer.PlotArea;
import chartkit.core.renderer.PlotGrid;
import chartkit.core.renderer.PlotLegend;
import chartkit.core.renderer.type.AxisPosition;
import chartkit.core.renderer.type.Orientation;
import chartkit.core.renderer.type.PointShape;

/**
 * A line chart: categories along one axis, each series a polyline over them, values on the data
 * axis. Each category is at least 40dp wide, so many categories overflow the plot and can be
 * panned. The pan offsets are tracked here; drawContent and drawAxisLabel draw at unpanned
 * positions, and a subclass shifts them by getOffsetX() / getOffsetY(). Zooming is not part of
 * this stand-in.
 */
public class BaseChart extends ChartComponent {
    private static final DecimalFormat VALUE_FORMAT = new DecimalFormat("0.##");
    protected final PlotArea plotArea = new PlotArea();
    private final DataAxis dataAxis = new DataAxis();
    private final CategoryAxis categoryAxis = new CategoryAxis();
    private final PlotGrid plotGrid = new PlotGrid();
    private final PlotLegend plotLegend = new PlotLegend();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> categories = new ArrayList<>();
    private List<LineSeries> dataSource = new ArrayList<>();
    private AxisPosition categoryAxisPosition = AxisPosition.BOTTOM;
    private Orientation panOrientation = Orientation.HORIZONTAL;
    private boolean borderVisible = true, focusVisible, itemClickEnabled, panEnabled, scaleEnabled = true;
    private float itemClickRange = dp(10);
    private PointF highlightCenter;
    private float highlightRadius;
    private float offsetX, lastTouchX, slotWidth, clipLeft, clipRight;
    private ArrayList<PositionRecord> positionRecords;

    public BaseChart() {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xFF999999);
        focusPaint.setStyle(Paint.Style.STROKE);
        ringFillPaint.setColor(0xFFFFFFFF);
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public void setDataSource(List<LineSeries> dataSource) {
        this.dataSource = dataSource;
    }

    public DataAxis getDataAxis() {
        return dataAxis;
    }

    public CategoryAxis getCategoryAxis() {
        return categoryAxis;
    }

    public PlotGrid getPlotGrid() {
        return plotGrid;
    }

    public PlotLegend getPlotLegend() {
        return plotLegend;
    }

    public void setCategoryAxisPosition(AxisPosition position) {
        categoryAxisPosition = position;
    }

    public void hideBorder() {
        borderVisible = false;
    }

    public void showFocus() {
        focusVisible = true;
    }

    public Paint getFocusPaint() {
        return focusPaint;
    }

    public void enableItemClick() {
        itemClickEnabled = true;
    }

    public boolean isItemClickEnabled() {
        return itemClickEnabled;
    }

    public void setItemClickRange(float range) {
        itemClickRange = range;
    }

    public void setPanOrientation(Orientation orientation) {
        panOrientation = orientation;
    }

    public void enablePan() {
        panEnabled = true;
    }

    public void disableScale() {
        scaleEnabled = false;
    }

    public float getOffsetX() {
        return offsetX;
    }

    /** The content is never taller than the plot, so there is nothing to pan vertically. */
    public float getOffsetY() {
        return 0;
    }

    /** The highlight ring, in view coordinates, drawn with the focus paint while focus is shown. */
    public void setHighlight(PointF center, float radius) {
        highlightCenter = center;
        highlightRadius = radius;
    }

    /** Where each data point was drawn at the last render; null before the first one. */
    public ArrayList<PositionRecord> getPositionRecords() {
        return positionRecords;
    }

    /** The drawn point nearest to (x, y) within the item click range, or null. */
    public ChartHit findHit(float x, float y) {
        PointRecord best = null;
        double bestDistance = itemClickRange;
        if (positionRecords != null) {
            for (PositionRecord record : positionRecords) {
                double distance = Math.hypot(record.getRect().centerX() - x, record.getRect().centerY() - y);
                if (distance <= bestDistance) {
                    bestDistance = distance;
                    best = (PointRecord) record;
                }
            }
        }
        return best == null ? null : new ChartHit(new PointF(best.getRect().centerX(), best.getRect().centerY()), best.getDataIndex());
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && panEnabled && panOrientation == Orientation.HORIZONTAL) {
            float old = offsetX;
            offsetX = clampOffset(offsetX - (event.getX() - lastTouchX));
            lastTouchX = event.getX();
            return offsetX != old;
        }
        return false;
    }

    private float clampOffset(float offset) {
        return Math.max(0, Math.min(offset, slotWidth * categories.size() - plotArea.getWidth()));
    }

    @Override
    public void render(Canvas canvas) {
        Paint labelPaint = categoryAxis.getTickLabelPaint();
        float labelHeight = labelPaint.getFontSpacing();
        float top = paddingTop + (categoryAxisPosition == AxisPosition.TOP ? labelHeight : 0);
        float bottom = height - paddingBottom - (categoryAxisPosition == AxisPosition.BOTTOM ? labelHeight : 0);
        plotArea.setBounds(paddingLeft, top, width - paddingLeft - paddingRight, bottom - top);
        clipLeft = plotArea.getLeft();
        clipRight = plotArea.getRight();
        slotWidth = Math.max(dp(40), plotArea.getWidth() / Math.max(1, categories.size()));
        offsetX = clampOffset(offsetX);

        double min = dataAxis.getAxisMin(), max = dataAxis.getAxisMax(), steps = dataAxis.getAxisSteps();
        int stepCount = steps > 0 && max > min ? (int) Math.round((max - min) / steps) : 0;
        for (int i = 0; i <= stepCount; i++) {
            plotGrid.drawHorizontalLine(canvas, clipLeft, clipRight, valueToY(min + i * steps));
        }
        if (dataAxis.isAxisVisible()) {
            canvas.drawLine(clipLeft, top, clipLeft, bottom, dataAxis.getAxisPaint());
            for (int i = 0; i <= stepCount; i++) {
                float y = valueToY(min + i * steps);
                drawAxisLabel(canvas, clipLeft - dp(4), y + labelHeight / 3, 1, i, clipLeft, y);
            }
        }
        float axisY = categoryAxisPosition == AxisPosition.BOTTOM ? bottom : top;
        if (categoryAxis.isAxisVisible()) {
            canvas.drawLine(clipLeft, axisY, clipRight, axisY, categoryAxis.getAxisPaint());
        }
        float labelY = categoryAxisPosition == AxisPosition.BOTTOM ? axisY + labelHeight - labelPaint.descent() : axisY - labelPaint.descent();
        canvas.save();
        canvas.clipRect(clipLeft, 0, clipRight, height);
        for (int i = 0; i < categories.size(); i++) {
            float tickX = clipLeft + slotWidth * i;
            drawAxisLabel(canvas, categoryAxis.isTickLabelsCentered() ? tickX + slotWidth / 2 : tickX, labelY, 0, i, tickX, axisY);
        }
        canvas.restore();

        positionRecords = new ArrayList<>();
        canvas.save();
        canvas.clipRect(clipLeft, 0, clipRight, height);
        drawContent(canvas);
        canvas.restore();
        drawHighlight(canvas);

        if (plotLegend.isVisible()) {
            float x = clipLeft;
            for (LineSeries series : dataSource) {
                canvas.drawText(series.getKey(), x, paddingTop + labelHeight, series.getLabelPaint());
                x += series.getLabelPaint().measureText(series.getKey()) + dp(8);
            }
        }
        if (borderVisible) {
            canvas.drawRect(clipLeft, top, clipRight, bottom, borderPaint);
        }
    }

    /**
     * Draws label number offset of an axis (0: the category axis, 1: the data axis) at (x, y);
     * (startX, startY) is the point on the axis it belongs to, where its tick mark starts.
     */
    protected void drawAxisLabel(Canvas canvas, float x, float y, int axisIndex, int offset, float startX, float startY) {
        Paint paint = axisIndex == 0 ? categoryAxis.getTickLabelPaint() : dataAxis.getTickLabelPaint();
        if (axisIndex == 0) {
            paint.setTextAlign(categoryAxis.isTickLabelsCentered() ? Paint.Align.CENTER : Paint.Align.LEFT);
            canvas.drawText(categories.get(offset), x, y, paint);
            if (categoryAxis.isTickMarksVisible()) {
                float tick = categoryAxisPosition == AxisPosition.BOTTOM ? dp(4) : -dp(4);
                canvas.drawLine(startX, startY, startX, startY + tick, categoryAxis.getAxisPaint());
            }
        } else {
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(VALUE_FORMAT.format(dataAxis.getAxisMin() + offset * dataAxis.getAxisSteps()), x, y, paint);
        }
    }

    /** Draws each series as a polyline through its points, at the categories' centres in the plot area. */
    protected void drawContent(Canvas canvas) {
        for (LineSeries series : dataSource) {
            List<Double> data = series.getDataSet();
            Path path = new Path();
            List<PointF> points = new ArrayList<>();
            List<Integer> indexes = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i) == null) {
                    continue;
                }
                PointF point = new PointF(plotArea.getLeft() + slotWidth * (i + 0.5f), valueToY(data.get(i)));
                if (points.isEmpty()) {
                    path.moveTo(point.x, point.y);
                } else {
                    path.lineTo(point.x, point.y);
                }
                points.add(point);
                indexes.add(i);
            }
            canvas.drawPath(path, series.getLinePaint());

            float r = series.getDotRadius();
            for (int k = 0; k < points.size(); k++) {
                PointF p = points.get(k);
                if (series.getDotStyle() == PointShape.RING) {
                    canvas.drawCircle(p.x, p.y, r, ringFillPaint);
                    series.getDotPaint().setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(p.x, p.y, r, series.getDotPaint());
                } else if (series.getDotStyle() == PointShape.DOT) {
                    series.getDotPaint().setStyle(Paint.Style.FILL);
                    canvas.drawCircle(p.x, p.y, r, series.getDotPaint());
                }
                if (series.isLabelVisible()) {
                    canvas.drawText(VALUE_FORMAT.format(data.get(indexes.get(k))), p.x, p.y - r - dp(4), series.getLabelPaint());
                }
                if (p.x >= clipLeft && p.x <= clipRight) {
                    positionRecords.add(new PointRecord(indexes.get(k), new RectF(p.x - r, p.y - r, p.x + r, p.y + r)));
                }
            }
        }
    }

    /** Draws the highlight ring; returns whether there was one to draw. */
    protected boolean drawHighlight(Canvas canvas) {
        if (!focusVisible || highlightCenter == null) {
            return false;
        }
        canvas.drawCircle(highlightCenter.x, highlightCenter.y, highlightRadius, focusPaint);
        return true;
    }

    private float valueToY(double value) {
        double min = dataAxis.getAxisMin(), max = dataAxis.getAxisMax();
        return max > min ? plotArea.getBottom() - (float) ((value - min) / (max - min)) * plotArea.getHeight() : plotArea.getBottom();
    }
}
