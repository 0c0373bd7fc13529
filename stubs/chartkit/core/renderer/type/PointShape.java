// Stand-in for the chartkit chart library's chartkit.core.renderer.type.PointShape (library not available here).
package chartkit.core.renderer.type;

/** How a series marks its points. */
public enum PointShape {
    NONE, DOT, RING
}
