// Stand-in for the chartkit chart library's value axis (chartkit.core.renderer; library not available here).
package chartkit.core.renderer;

/** The value range the plot shows, and the step of its grid lines and labels. */
public class DataAxis extends Axis {
    private double axisMin = 0, axisMax = 100, axisSteps = 10;

    public void setAxisMin(double min) {
        axisMin = min;
    }

    public void setAxisMax(double max) {
        axisMax = max;
    }

    public void setAxisSteps(double steps) {
        axisSteps = steps;
    }

    public double getAxisMin() {
        return axisMin;
    }

    public double getAxisMax() {
        return axisMax;
    }

    public double getAxisSteps() {
        return axisSteps;
    }
}
