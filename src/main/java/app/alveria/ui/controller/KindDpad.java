/*
 * A d-pad kind with three shared presets: FOLLOWING at reach 1.15, WIDE_FOLLOWING at 1.3, and
 * FIXED at 1.0, which does not follow.
 */
package app.alveria.ui.controller;

public final class KindDpad extends Kind {
    public static final KindDpad FOLLOWING = new KindDpad(1.15f, true);
    public static final KindDpad WIDE_FOLLOWING = new KindDpad(1.3f, true);
    public static final KindDpad FIXED = new KindDpad(1.0f, false);
    public KindDpad(float reach, boolean follows) { super(reach, follows, 12); }
}
