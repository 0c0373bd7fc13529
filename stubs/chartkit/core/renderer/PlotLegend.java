// Stand-in for the chartkit chart library's plot legend (chartkit.core.renderer; library not available here).
package chartkit.core.renderer;

/** Whether the chart names its series above the plot. */
public class PlotLegend {
    private boolean visible = true;

    public void hideLegend() {
        visible = false;
    }

    public boolean isVisible() {
        return visible;
    }
}
