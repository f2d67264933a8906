package app.alveria.ui.controller;

/** Where on the screen a control is anchored, as fractions of the screen's width and height. */
public enum Anchor {
    /**
     * LEFT and RIGHT sit at the bottom corners; TOP centres on the top edge.
     */
    TOP(0.5f, 0f),
    LEFT(0f, 1f),
    RIGHT(1f, 1f);

    /** Fraction of width the anchor point sits at. */
    public final float across;

    /** Fraction of height it sits at. */
    public final float down;

    Anchor(float across, float down) {
        this.across = across;
        this.down = down;
    }
}
