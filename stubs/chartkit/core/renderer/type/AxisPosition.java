// Stand-in for the chartkit chart library's chartkit.core.renderer.type.AxisPosition (library not available here).
package chartkit.core.renderer.type;

/** Where the category axis lies on the plot. */
public enum AxisPosition {
    TOP, BOTTOM
}
