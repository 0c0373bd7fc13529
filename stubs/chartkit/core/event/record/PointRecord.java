// Stand-in for the chartkit chart library's chartkit.core.event.record.PointRecord (library not available here).
package chartkit.core.event.record;

import android.graphics.RectF;

/** A drawn data point: the index of its value in its series and the square it covers. */
public class PointRecord extends PositionRecord {
    private final int dataIndex;

    public PointRecord(int dataIndex, RectF rect) {
        super(rect);
        this.dataIndex = dataIndex;
    }

    public int getDataIndex() {
        return dataIndex;
    }
}
