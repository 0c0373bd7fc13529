// Stand-in for the chartkit chart library's plot area (chartkit.core.renderer; library not available here).
package chartkit.core.renderer;

/** The rectangle the data is drawn in. Setting left or top moves it and keeps its size. */
public class PlotArea {
    private float left, top, width, height;

    public void setBounds(float left, float top, float width, float height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getRight() {
        return left + width;
    }

    public float getBottom() {
        return top + height;
    }
}
