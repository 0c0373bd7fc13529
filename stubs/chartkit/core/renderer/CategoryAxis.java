// Stand-in for the chartkit chart library's category axis (chartkit.core.renderer; library not available here).
package chartkit.core.renderer;

/** The axis of the categories: a tick mark at the start of each category, a label at the tick or centred in the category. */
public class CategoryAxis extends Axis {
    private boolean tickMarksVisible = true;
    private boolean tickLabelsCentered;

    public void hideTickMarks() {
        tickMarksVisible = false;
    }

    public void centerTickLabels() {
        tickLabelsCentered = true;
    }

    public boolean isTickMarksVisible() {
        return tickMarksVisible;
    }

    public boolean isTickLabelsCentered() {
        return tickLabelsCentered;
    }
}
