package app.bottombar;

import shapes.ShapeEdge;

/**
 * Five public floats, set directly with no range or sign checks.
 */
public final class ShapeState extends ShapeEdge implements Cloneable {
    public float fabMargin;
    public float topLeftCorner;
    public float topRightCorner;
    public float bottomLeftCorner;
    public float bottomRightCorner;
}
