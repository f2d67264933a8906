package app.alveria.ui.kit;

/** Colour sets: a face colour with its light and dark shades and a glow colour. */
public enum Tone {
    /**
     * Arguments are face, light, dark and glow as packed ARGB ints. GREY and ORANGE share one
     * glow.
     */
    GREY(-7434610, -1842205, -14145496, -1986198),
    GREEN(-10570141, -6955111, -15322600, -7874421),
    ORANGE(-1860544, -537457, -10732270, -1986198),
    RED(-1548198, -679266, -11922156, -107942);

    public final int face;
    public final int light;
    public final int dark;
    public final int glow;

    Tone(int face, int light, int dark, int glow) {
        this.face = face;
        this.light = light;
        this.dark = dark;
        this.glow = glow;
    }
}
