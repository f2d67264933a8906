/*
 * A key kind with reach 1.15 that does not follow. INSTANCE is its shared default.
 */
package app.alveria.ui.controller;

public final class KindKey extends Kind {
    public static final KindKey INSTANCE = new KindKey(1.15f, false);
    public KindKey(float reach, boolean follows) { super(reach, follows, true, true); }
}
