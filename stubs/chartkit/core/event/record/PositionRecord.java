// Stand-in for the chartkit chart library's chartkit.core.event.record.PositionRecord (library not available here).
package chartkit.core.event.record;

import android.graphics.RectF;

/** Where an item of the chart was drawn at the last render. */
public abstract class PositionRecord {
    private final RectF rect;

    protected PositionRecord(RectF rect) {
        this.rect = rect;
    }

    public RectF getRect() {
        return rect;
    }
}
