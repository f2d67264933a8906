/*
 * Runs the delayed actions of one PointerGestures. Each instance carries an action code, and
 * PointerGestures keeps one instance per action, so cancel can remove each from the main handler.
 */
package app.alveria.ui.controller;

import android.view.View;

import app.alveria.core.controller.PadButton;

/** Action 0 parks the cursor at the view's top-left corner; any other is the long press. */
public final class PointerGestureAction implements Runnable {
    public final byte action;
    public final PointerGestures gestures;

    public PointerGestureAction(PointerGestures pointerGestures, byte action) {
        this.action = action;
        this.gestures = pointerGestures;
    }

    @Override
    public final void run() {
        byte action = this.action;
        PointerGestures pointerGestures = this.gestures;
        switch (action) {
            case 0:
                View view = pointerGestures.lorie;
                int[] location = pointerGestures.location;
                view.getLocationInWindow(location);
                int left = location[0];
                int top = location[1];
                // Passes the view's own window location. moveTo subtracts that same location, so
                // the point sent for mapping is view-local (0, 0).
                pointerGestures.moveTo(left, top);
                break;
            default:
                PadPresses padPresses = pointerGestures.pad;
                // The long press starts only with exactly one finger down, nothing already held,
                // and mode ONE. Otherwise run does nothing, for example when a second finger
                // landed before the delay ran out.
                if (pointerGestures.fingers.size() == 1 && pointerGestures.heldMouse == 0 && pointerGestures.heldPad == null && pointerGestures.mode == PointerGestures.Mode.ONE) {
                    // In trackpad mode the press lands at the current cursor. Otherwise it lands
                    // where the finger first went down.
                    if (pointerGestures.trackpad) {
                        pointerGestures.moveTo(pointerGestures.cursorX, pointerGestures.cursorY);
                    } else {
                        pointerGestures.moveTo(pointerGestures.downX, pointerGestures.downY);
                    }
                    // Without a pad, mouse button 3 is held and recorded in heldMouse. With a pad,
                    // WEST is held and recorded in heldPad. Either way, release later undoes
                    // exactly the one that was recorded.
                    if (padPresses == null) {
                        pointerGestures.lorie.sendMouseEvent(0.0f, 0.0f, 3, true, false);
                        pointerGestures.heldMouse = (byte) 3;
                    } else {
                        PadButton padButton = PadButton.WEST;
                        if (padPresses != null) {
                            padPresses.hold(padButton);
                        }
                        pointerGestures.heldPad = padButton;
                    }
                    pointerGestures.onLongPress.invoke();
                    break;
                }
                break;
        }
    }
}
