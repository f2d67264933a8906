/*
 * Immutable holder with no logic: the four values are set once in the constructor, and the counter
 * position is a Spot, which compares by its coordinates.
 */
package app.alveria.ui.controller;

/** How a control looks: its opacity, whether it is hidden, and where and how large its counter is drawn. */
public final class LayoutJson$Look {
    public final float opacity;
    public final boolean hidden;
    public final Spot counter;
    public final float counterScale;

    public LayoutJson$Look(float opacity, boolean hidden, Spot counter, float counterScale) {
        this.opacity = opacity;
        this.hidden = hidden;
        this.counter = counter;
        this.counterScale = counterScale;
    }
}
