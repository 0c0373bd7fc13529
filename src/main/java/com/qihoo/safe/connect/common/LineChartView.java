/*
 * Draws one line of values against category labels and lets the user tap a point to highlight it.
 * setData wraps the values in a single styled series, and updateChart rounds the value axis out to
 * whole multiples of step and derives the view height from the row count. A private HighlightChart
 * subclass does the rendering. It is configured once at construction, sized in onSizeChanged and
 * drawn in drawChart. A tap on release, or a setFocusPoint call, sets a highlight on that chart;
 * the tap case also reports the point's data index to the registered listener.
 */
package com.qihoo.safe.connect.common;

import chartkit.core.chart.BaseChart;
import chartkit.core.chart.LineSeries;
import chartkit.core.event.record.ChartHit;
import chartkit.core.event.record.PointRecord;
import chartkit.core.event.record.PositionRecord;
import chartkit.core.renderer.ChartComponent;
import chartkit.core.renderer.type.AxisPosition;
import chartkit.core.renderer.type.LineStyle;
import chartkit.core.renderer.type.Orientation;
import chartkit.core.renderer.type.PointShape;
import chartkit.core.view.BaseChartView;

import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.UiUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class LineChartView extends BaseChartView {
    /**
     * The single chart component; initChart styles it once and updateChart refills its categories,
     * series and axis bounds.
     */
    private HighlightChart chart;
    private LinkedList<String> labels;
    private LinkedList<LineSeries> series;
    /**
     * Gap between value-axis grid lines; it divides the value range in updateChart, so callers are
     * expected to pass a positive value.
     */
    private int step;
    /**
     * Data index waiting to be highlighted on the next draw; -1 means no request is pending.
     */
    private int focusIndex;
    /**
     * Pixel height wanted by the chart, computed in updateChart and used by measureHeight; it
     * stays 0 until setData is first called.
     */
    private int chartHeight;
    private OnPointClickListener pointClickListener;

    public LineChartView(Context context) {
        this(context, null);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.chartHeight = 0;
        this.labels = new LinkedList<>();
        this.series = new LinkedList<>();
        this.focusIndex = -1;
        this.chart = new HighlightChart(getContext());
        this.initChart();
    }

    public void setData(LinkedList<String> labels, LinkedList<Double> data, int step) {
        // The same ARGB colour is used for the focus paint in initChart, so the highlight matches
        // the line.
        LineSeries series = new LineSeries("", data, -14771490);
        series.getLinePaint().setStrokeWidth(UiUtils.dpToPx(this.getContext(), 2.0f));
        series.setDotStyle(PointShape.RING);
        series.setDotRadius(UiUtils.dpToPx(this.getContext(), 6.0f));
        series.getDotPaint().setStrokeWidth(UiUtils.dpToPx(this.getContext(), 2.0f));
        series.setLabelVisible(false);
        LinkedList<LineSeries> seriesList = new LinkedList<>();
        seriesList.add(series);
        // The caller's label list is stored by reference rather than copied; later changes to it
        // reach the chart only when updateChart runs again.
        this.labels = labels;
        this.series = seriesList;
        this.step = step;
        this.updateChart();
    }

    private void updateChart() {
        this.chart.setCategories(this.labels);
        this.chart.setDataSource(this.series);

        // The extremes start at opposite ends so the first value replaces both. With no data they
        // are clamped to 0 below, which gives the minimum of four rows.
        double max = -Double.MAX_VALUE;
        double min = Double.MAX_VALUE;

        for (LineSeries line : this.series) {
            for (Double y : line.getDataSet()) {
                if (y > max) {
                    max = (double) y;
                }
                if (y < min) {
                    min = y;
                }
            }
        }

        // Rounds outward to multiples of step and forces zero into the range. Example: values
        // 3..47 with step 10 give max ceil(4.7)*10 = 50 and min min(0, 0) = 0, so there are 5 rows
        // and the height is 5 * 28dp.
        max = Math.max(Math.ceil(max / this.step) * this.step, 0d);
        min = Math.min(Math.floor(min / this.step) * this.step, 0d);

        // at least four rows, each 28dp high
        int rows = (int)((max - min)/this.step);
        rows = Math.max(4, rows);
        // Recomputes max so the range is exactly rows * step. Example: values 0..15 with step 10
        // give max 20 and 2 rows, which is raised to 4 rows, so max becomes 40.
        max = this.step * rows + min;
        this.chartHeight = (rows * UiUtils.dpToPx(this.getContext(), 28.0f));

        this.chart.getDataAxis().setAxisMin(min);
        this.chart.getDataAxis().setAxisMax(max);
        this.chart.getDataAxis().setAxisSteps(this.step);

        // The height may have changed, so a new layout pass is requested as well as a redraw.
        this.invalidate();
        this.requestLayout();
    }

    private void initChart() {
        // If any call fails, the exception is only logged and the settings after that call are not
        // applied.
        try {
            int padding = UiUtils.dpToPx(this.getContext(), 25.0f);
            this.chart.setPadding(padding, UiUtils.dpToPx(this.getContext(), 6.0f), padding,
                    UiUtils.dpToPx(this.getContext(), 0));
            this.chart.hideBorder();
            this.chart.getPlotGrid().showHorizontalLines();
            this.chart.getPlotGrid().getHorizontalLinePaint().setStrokeWidth(2);
            this.chart.getPlotGrid().setHorizontalLineStyle(LineStyle.DASH);
            this.chart.getPlotGrid().getHorizontalLinePaint().setColor(-2763307);
            this.chart.enableItemClick();
            // Tolerance within which a tap counts as hitting a point; see selectPointAt.
            this.chart.setItemClickRange(UiUtils.dpToPx(this.getContext(), 20.0f));
            this.chart.showFocus();
            this.chart.getFocusPaint().setStyle(Paint.Style.FILL);
            this.chart.getFocusPaint().setColor(-14771490);
            this.chart.getDataAxis().hideAxis();
            this.chart.getCategoryAxis().hideTickMarks();
            this.chart.getCategoryAxis().centerTickLabels();
            this.chart.getCategoryAxis().getAxisPaint().setStrokeWidth(5);
            this.chart.getCategoryAxis().getAxisPaint().setColor(-2960686);
            this.chart.setCategoryAxisPosition(AxisPosition.BOTTOM);
            this.chart.getPlotLegend().hideLegend();
            this.chart.setPanOrientation(Orientation.HORIZONTAL);
            this.chart.enablePan();
            this.chart.disableScale();
        } catch (Exception ex) {
            Logger.error("Connect.LineChartView", ex.toString());
        }
    }

    @Override
    protected void onMeasure(int width, int height) {
        super.onMeasure(width, height);
        // Keeps the width chosen by the base class and replaces only the height.
        this.setMeasuredDimension(this.getMeasuredWidth(), this.measureHeight(height));
    }

    private int measureHeight(int height) {
        int mode = View.MeasureSpec.getMode(height);
        int size = View.MeasureSpec.getSize(height);
        // 1073741824 is MeasureSpec.EXACTLY and Integer.MIN_VALUE is MeasureSpec.AT_MOST. Under
        // EXACTLY the parent's size is kept, under AT_MOST chartHeight is capped (for example, a
        // 300px limit with chartHeight 400 gives 300), and under UNSPECIFIED chartHeight is used
        // as is.
        if (mode != 1073741824) {
            if (mode == Integer.MIN_VALUE) {
                size = Math.min(this.chartHeight, size);
            } else {
                size = this.chartHeight;
            }
        }

        return size;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The chart must know its drawing bounds before render, so they are passed on every size
        // change.
        this.chart.setChartRange(width, height);
    }

    @Override
    public void drawChart(Canvas canvas) {
        // The plain chart is drawn first; drawFocusPoint may then render again with a new
        // highlight.
        drawChartSafely(canvas);
        this.drawFocusPoint(canvas);
    }

    /**
     * Exceptions from render are logged rather than thrown; the returned success flag is ignored
     * by both callers here.
     */
    private boolean drawChartSafely(Canvas canvas) {
        boolean result = false;
        try {
            this.chart.render(canvas);
            result = true;
        } catch (Exception ex) {
            Logger.error("Connect.LineChartView", ex.toString());
        }
        return result;
    }

    @Override
    public List<ChartComponent> getChartComponents() {
        List<ChartComponent> compontents = new ArrayList<>();
        compontents.add(this.chart);
        return compontents;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Selection happens only on release; every event is still passed to the base class.
        if (MotionEvent.ACTION_UP == event.getAction()) {
            this.selectPointAt(event.getX(), event.getY());
        }
        return super.onTouchEvent(event);
    }

    private void selectPointAt(float x, float y) {
        if (this.chart.isItemClickEnabled()) {
            ChartHit hit = this.chart.findHit(x, y);
            if (null != hit) {
                // 9.3dp is the highlight radius; HighlightChart subtracts 3.3dp for its white
                // centre, which gives 6dp, the same as the dot radius set in setData.
                this.chart.setHighlight(hit.getPoint(), UiUtils.dpToPx(this.getContext(), 9.3f));
                this.notifyPointClicked(hit.getDataIndex());
                this.invalidate();
            }
        }
    }

    private void notifyPointClicked(int index) {
        if (this.pointClickListener != null) {
            this.pointClickListener.onPointClicked(index);
        }
    }

    /**
     * The index is only recorded here; it takes effect in drawFocusPoint during the
     * invalidate-triggered draw.
     */
    public void setFocusPoint(int index) {
        this.focusIndex = index;
        this.invalidate();
    }

    private void drawFocusPoint(Canvas canvas) {
        // Looks for the position record whose data index matches. Every record is cast to
        // PointRecord, so the records are assumed to be point records.
        if (this.focusIndex >= 0) {
            ArrayList<PositionRecord> recordSet = this.chart.getPositionRecords();
            if (recordSet != null) {
                Iterator<PositionRecord> itor = recordSet.iterator();

                PointRecord point;
                while (itor.hasNext()) {
                    PositionRecord record = itor.next();
                    point = (PointRecord) record;
                    if (this.focusIndex == point.getDataIndex()) {
                        this.chart.setHighlight(new PointF(point.getRect().centerX(), point.getRect().centerY()), UiUtils.dpToPx(this.getContext(), 9.3f));
                        // Renders a second time so the highlight that was just set shows up in
                        // this frame.
                        this.drawChartSafely(canvas);
                        break;
                    }
                }

                // The request is cleared whether or not a match was found, so it applies to one
                // draw only; the highlight itself stays set on the chart.
                this.focusIndex = -1;
            } else {
                // With no records the request is kept, so the next draw tries again.
                Logger.warn("Connect.LineChartView", "no PositionRecordSet");
            }
        }
    }

    public void setOnPointClickedListener(OnPointClickListener listener) {
        this.pointClickListener = listener;
    }

    /**
     * Counts series, not points: the result is 0 before setData and 1 after it.
     */
    public int getDataCount() {
        return this.series != null ? this.series.size() : 0;
    }

    /**
     * Adds a white filled circle at the centre of the base highlight, and shifts labels and
     * content by the chart's offsets.
     */
    private static class HighlightChart extends BaseChart {
        private Paint circlePaint;
        private float circleRadius;
        private PointF focusPoint;
        private Context context;

        public HighlightChart(Context context) {
            this.circlePaint = new Paint();
            this.circlePaint.setStyle(Paint.Style.FILL);
            // -1 is opaque white in ARGB.
            this.circlePaint.setColor(-1);
            this.circlePaint.setAntiAlias(true);
            this.context = context;
        }

        @Override
        public void setHighlight(PointF center, float radius) {
            super.setHighlight(center, radius);
            // The inner circle is 3.3dp smaller than the highlight, so a ring of the highlight
            // remains visible around it.
            this.circleRadius = radius - UiUtils.dpToPx(this.context, 3.3f);
            this.focusPoint = center;
        }

        @Override
        protected boolean drawHighlight(Canvas canvas) {
            boolean result = false;
            // The white centre is drawn only when the base class drew a highlight and a centre
            // point has been set; the result mirrors the base result.
            if (super.drawHighlight(canvas)) {
                if (null != this.focusPoint) {
                    canvas.drawCircle(this.focusPoint.x, this.focusPoint.y, this.circleRadius, this.circlePaint);
                }
                result = true;
            }
            return result;
        }

        @Override
        protected void drawAxisLabel(Canvas canvas, float fontWidth, float fontHeight, int axisIndex, int offset, float startX, float startY) {
            // Passes the label metrics shifted by the current offsets: the X offset is subtracted
            // from the font width and the Y offset is added to the font height.
            super.drawAxisLabel(canvas, fontWidth - getOffsetX(), fontHeight + getOffsetY(), axisIndex, offset, startX, startY);
        }

        @Override
        protected void drawContent(Canvas canvas) {
            // Moves the plot area by the offsets only while the content is drawn, then restores
            // it, so the shift does not build up from frame to frame.
            float left = plotArea.getLeft();
            float top = plotArea.getTop();
            plotArea.setLeft(left - getOffsetX());
            plotArea.setTop(getOffsetY() + top);
            super.drawContent(canvas);
            plotArea.setLeft(left);
            plotArea.setTop(top);
        }
    }

    /**
     * Receives the data index of the point the user tapped.
     */
    public interface OnPointClickListener {
        void onPointClicked(int pointIndex);
    }
}
