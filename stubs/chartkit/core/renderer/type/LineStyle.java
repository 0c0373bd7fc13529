// Stand-in for the chartkit chart library's chartkit.core.renderer.type.LineStyle (library not available here).
package chartkit.core.renderer.type;

/** How a grid line is stroked. */
public enum LineStyle {
    SOLID, DASH
}
