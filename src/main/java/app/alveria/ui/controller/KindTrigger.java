/*
 * A trigger kind bound to a single PadAxis. It uses reach 1.2 and does not follow.
 */
package app.alveria.ui.controller;

import app.alveria.core.controller.PadAxis;

public final class KindTrigger extends Kind {
    public final PadAxis axis;
    public KindTrigger(PadAxis axis) {
        super(1.2f, false, 12);
        this.axis = axis;
    }
}
