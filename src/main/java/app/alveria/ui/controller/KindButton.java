/*
 * A control kind bound to one PadButton. It uses reach 1.2 and does not follow.
 */
package app.alveria.ui.controller;

import app.alveria.core.controller.PadButton;

public final class KindButton extends Kind {
    public final PadButton button;
    public KindButton(PadButton button) {
        super(1.2f, false, 12);
        this.button = button;
    }
}
