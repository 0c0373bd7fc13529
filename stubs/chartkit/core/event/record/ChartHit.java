// Stand-in for the chartkit chart library's chartkit.core.event.record.ChartHit (library not available here).
package chartkit.core.event.record;

import android.graphics.PointF;

/** A data point found under a touch: its centre on screen and the index of its value. */
public class ChartHit {
    private final PointF point;
    private final int dataIndex;

    public ChartHit(PointF point, int dataIndex) {
        this.point = point;
        this.dataIndex = dataIndex;
    }

    public PointF getPoint() {
        return point;
    }

    public int getDataIndex() {
        return dataIndex;
    }
}
