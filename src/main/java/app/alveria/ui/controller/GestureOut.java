/*
 * The keys output of the KEYS input's touch gestures: the keys each Gesture plays are the ones
 * the controller's layout gives it, or the gesture's default keys, and they go out through the
 * view's KeyOut.
 */
package app.alveria.ui.controller;

/** The controller view whose layout and key output the gestures of the keys input use. */
public final class GestureOut {
    public final ControllerView view;

    public GestureOut(ControllerView view) {
        this.view = view;
    }

    /** The keys the gesture plays. */
    public int[] keys(Gesture gesture) {
        int[] keys = view.getLayout().getGestures().get(gesture);
        return keys != null ? keys : gesture.getDefault();
    }
}
