// Stand-in for the chartkit chart library's chartkit.core.renderer.type.Orientation (library not available here).
package chartkit.core.renderer.type;

/** The direction a chart pans in. */
public enum Orientation {
    HORIZONTAL, VERTICAL
}
