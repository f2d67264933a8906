/*
 * Holds the gesture state over the LorieView. Finger ids index the xs and ys position arrays, and
 * the two-finger helpers derive the midpoint and span from the first two ids. Movement goes
 * through moveCursor or moveTo, which map window coordinates into the renderer and send a
 * buttonless mouse event. The constructor picks a GestureTarget from the socket ordinal and builds
 * the delayed long-press and hold-after-double-tap runnables, which stopWaiting removes from the
 * main handler. cancel resets everything and releases any held button.
 */
package app.alveria.ui.controller;

import android.view.View;
import android.view.ViewConfiguration;

import app.alveria.core.controller.Input;
import app.alveria.core.system.Settings;
import app.alveria.core.system.UtilKt;
import app.alveria.core.controller.PadButton;
import app.alveria.ui.kit.Factorio;

import com.termux.x11.LorieView;
import com.termux.x11.MainActivity;
import com.termux.x11.input.RenderData;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

/** Turns fingers on the pointer view into mouse gestures for the selected input target. */
public final class PointerGestures {

    /** How many fingers are down, and what the fingers are doing. */
    public enum Mode { ONE, UNDECIDED, THREE, PINCH, SCROLL, LIFTED }

    /** Receives the gestures recognised here. */
    public interface GestureTarget {
        void cancel();
        boolean doubleTapped();
        boolean getHolding();
        boolean getTakesThreeFingers();
        int[] heldButtons();
        boolean holdAfterDoubleTap();
        boolean longPress();
        void release();
        void threeFingerTap();
        void twoFingerTap();
        void zoom(int direction);
    }

    public final LorieView lorie;
    public final RenderData renderData;
    public final Settings settings;
    public final Function0<Unit> onLongPress;
    public final GestureTarget target;

    /**
     * Touch slop scaled for the display by ViewConfiguration; tapSlop is derived as half of it.
     */
    public final float slop;

    /** Half the touch slop. */
    public final float tapSlop;

    /** How far apart two taps can be and still be one double tap. */
    public final float doubleTapSlop;

    /** How fast two taps have to come. */
    public final long doubleTapMs;

    /** Finger travel for one wheel notch, 36 dp. */
    public final float scrollStep;

    /**
     * Scratch buffer for getLocationInWindow, overwritten by moveCursor, moveTo and park on every
     * call.
     */
    public final int[] location = new int[2];

    public final Runnable longPress;

    public final Runnable doubleTapHold;

    /** Moves the pointer to the top-left corner of the view. */
    public final Runnable park;

    public Function0<Boolean> parkAfterTap;

    /**
     * Pointer ids in order, stored as Numbers; each id indexes xs and ys, so ids must stay below
     * 32.
     */
    public final ArrayList fingers = new ArrayList(32);
    public final float[] xs = new float[32];
    public final float[] ys = new float[32];

    /** Output of the screen-to-renderer mapping. */
    public final float[] mapped = new float[2];
    public float downX, downY, lastX, lastY;
    public Mode mode = Mode.ONE;

    public float spanRef;
    public float scrollRef;
    public float speed = 1f;

    public boolean carrying;

    /** Mouse button held down by a gesture, 0 for none. */
    public byte heldMouse;

    public float midStartX, midStartY;

    /** Where the pointer was last moved to, in window coordinates. */
    public float cursorX = -1f, cursorY = -1f;

    public float cursorDownX, cursorDownY;

    public float lastTapX, lastTapY;
    public long lastTapAt;

    public long twoFingerStart;
    public boolean trackpad;

    public static final int[] NO_BUTTONS = new int[0];
    public boolean dragged;

    /** The pad presses of the PAD input's gestures, null for the other inputs. */
    public PadPresses pad;

    /** The pad button held by a long press, or null. */
    public PadButton heldPad;

    /**
     * Clamps the point to the view's rectangle in window coordinates before moving. For example, a
     * view at window x 100 that is 800 px wide allows 100 to 899, so x 950 becomes 899.
     */
    public final void moveCursor(float x, float y) {
        View v = lorie;
        v.getLocationInWindow(location);
        int x0 = location[0];
        cursorX = RangesKt.coerceIn(x, (float) x0, x0 + v.getWidth() - 1);
        int y0 = location[1];
        cursorY = RangesKt.coerceIn(y, (float) y0, y0 + v.getHeight() - 1);
        moveTo(cursorX, cursorY);
    }

    /** Turns the wheel by the given number of notches. */
    public final void wheel(int direction) {
        // One notch is 120 units on the vertical axis, so direction -2 sends -240.
        lorie.sendMouseWheelEvent(0f, direction * 120f);
    }

    public final void moveTo(float x, float y) {
        cursorX = x;
        cursorY = y;
        View v = lorie;
        v.getLocationInWindow(location);
        // Subtracts the view's window offset to get view-local coordinates, maps them through
        // renderData into mapped, then sends them with button 0 and both flags false.
        float px = x - location[0];
        float py = y - location[1];
        renderData.mapScreenPoint(px, py, mapped);
        lorie.sendMouseEvent(mapped[0], mapped[1], 0, false, false);
    }

    public final void stopWaiting() {
        UtilKt.getMainHandler().removeCallbacks(longPress);
        UtilKt.getMainHandler().removeCallbacks(doubleTapHold);
    }

    /**
     * midX, midY and span read only the first two entries of fingers, so they need at least two
     * fingers down; with fewer, the list get throws.
     */
    public final float midX() {
        return (xs[((Number) fingers.get(0)).intValue()] + xs[((Number) fingers.get(1)).intValue()]) / 2f;
    }
    public final float midY() {
        return (ys[((Number) fingers.get(0)).intValue()] + ys[((Number) fingers.get(1)).intValue()]) / 2f;
    }

    public final float span() {
        float dx = xs[((Number) fingers.get(0)).intValue()] - xs[((Number) fingers.get(1)).intValue()];
        float dy = ys[((Number) fingers.get(0)).intValue()] - ys[((Number) fingers.get(1)).intValue()];
        return (float) Math.hypot(dx, dy);
    }

    public PointerGestures(
            MainActivity main,
            Input socket,
            GestureOut gesture,
            Function0<Unit> onLongPress
    ) {
        this.onLongPress = onLongPress;
        this.settings = new Settings(main);
        this.lorie = main.getLorieView();
        this.renderData = main.mInputHandler.mRenderData;
        android.view.ViewConfiguration vc = android.view.ViewConfiguration.get(lorie.getContext());
        this.slop = (float) vc.getScaledTouchSlop();
        this.tapSlop = slop / 2f;
        this.doubleTapSlop = (float) vc.getScaledDoubleTapSlop();
        this.doubleTapMs = android.view.ViewConfiguration.getDoubleTapTimeout();
        this.scrollStep = Factorio.dp(lorie.getContext(), 36f);
        // Ordinals 0 and 1 (PAD and KEYS) both use TouchGestures, with the second also receiving
        // gesture, and 2 (KEYBOARD) uses MouseGestures; any other ordinal throws, so target is
        // never left unset.
        switch (socket.ordinal()) {
            case 0:
                this.target = new TouchGestures(this);
                break;
            case 1:
                this.target = new TouchGestures(this, gesture);
                break;
            case 2:
                this.target = new MouseGestures(this);
                break;
            default:
                throw new kotlin.NoWhenBranchMatchedException();
        }
        this.park = new Runnable() {
            public final void run() {
                View v = lorie;
                v.getLocationInWindow(location);
                moveTo(location[0], location[1]);
            }
        };
        this.longPress = new Runnable() {
            public final void run() {
                // Fires only if exactly one finger is still down, nothing is held and the mode is
                // still ONE; onLongPress runs only when the target accepts the press.
                if (fingers.size() != 1 || getHolding()) return;
                if (mode != Mode.ONE) return;
                if (target.longPress()) onLongPress.invoke();
            }
        };
        this.doubleTapHold = new Runnable() {
            public final void run() {
                // A second tap stayed down: let the target start a hold.
                if (fingers.size() != 1 || getHolding()) return;
                if (mode != Mode.ONE) return;
                // Guarded the same way as longPress; onLongPress runs only when the target agrees
                // to start the hold.
                if (target.holdAfterDoubleTap()) onLongPress.invoke();
            }
        };
    }

    /** Drops every finger and releases whatever is still held. */
    public final void cancel() {
        // Pending callbacks are removed first, so neither runnable nor park can fire on the
        // cleared state.
        stopWaiting();
        UtilKt.getMainHandler().removeCallbacks(park);
        // Any held button is sent again with the down flag false before heldMouse is zeroed, and
        // the target is released before it is cancelled.
        if (heldMouse != 0) lorie.sendMouseEvent(0f, 0f, heldMouse, false, false);
        heldMouse = 0;
        target.release();
        target.cancel();
        fingers.clear();
        mode = Mode.ONE;
        carrying = false;
    }

    public final boolean getHolding() {
        // Both delayed runnables check this, so neither long press nor hold-after-double-tap fires
        // while a button or a target hold is active.
        return heldMouse != 0 || target.getHolding();
    }

}
