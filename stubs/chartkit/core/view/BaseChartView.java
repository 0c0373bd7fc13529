// Stand-in for the chartkit chart library's chartkit.core.view.BaseChartView (library not available here).
package chartkit.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import chartkit.core.renderer.ChartComponent;

/** A view that draws its chart in onDraw and hands every touch to the chart's components (panning). */
public abstract class BaseChartView extends View {
    public BaseChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void drawChart(Canvas canvas);

    public abstract List<ChartComponent> getChartComponents();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawChart(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean changed = false;
        for (ChartComponent component : getChartComponents()) {
            changed |= component.onTouch(event);
        }
        if (changed) {
            // A pan in progress keeps its gesture from a scrolling parent.
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            invalidate();
        }
        return true;
    }
}
