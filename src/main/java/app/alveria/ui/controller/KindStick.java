/*
 * A stick kind that reads two PadAxis values, one for X and one for Y. It uses reach 1.3 and
 * follows.
 */
package app.alveria.ui.controller;

import app.alveria.core.controller.PadAxis;

public final class KindStick extends Kind {
    public final PadAxis axisX;
    public final PadAxis axisY;
    public KindStick(PadAxis axisX, PadAxis axisY) {
        super(1.3f, true, 12);
        this.axisX = axisX;
        this.axisY = axisY;
    }
}
