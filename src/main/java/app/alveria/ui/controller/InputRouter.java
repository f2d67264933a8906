/*
 * wraps the window's callback so every key, generic motion and touch event is filtered before the
 * window sees it, while all other callbacks pass straight through to target. touches are split per
 * pointer: a pointer the controls accept is claimed and fed to controller, and any other pointer
 * is forwarded and turned by the gestures state into cursor moves, clicks, drags, wheel steps,
 * zooms and two- or three-finger taps on its target. the claimed and forwarded bitmasks plus the
 * gestures fields are the state shared across calls, and a new first finger, a cancel or an open
 * panel wipes them. while panelOpen reports true, keys and touches go to the window instead,
 * except back, which closes the panel.
 */
package app.alveria.ui.controller;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.Window;

import android.view.KeyEvent;
import android.view.MotionEvent;

import app.alveria.core.controller.InputUse;
import app.alveria.core.system.Settings;
import app.alveria.core.system.UtilKt;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

// the single gate every event into the game passes. owns all touch->controller/game decisions
public final class InputRouter implements android.view.Window.Callback {
    /**
     * the wrapped window callback; every event this router doesn't consume, and every callback
     * with no input routing, ends up here
     */
    public final android.view.Window.Callback target;
    /**
     * on-screen controls; they take points relative to their own top-left, so touch positions are
     * shifted by location before reaching them
     */
    public final ControllerView controller;
    /**
     * gesture state for forwarded pointers, read and changed directly here: finger list, positions
     * by id, mode, tap, drag and cursor fields
     */
    public final PointerGestures gestures;
    /**
     * sees each key event before the window unless the panel is open; a true result consumes the
     * key
     */
    public final Function1<KeyEvent, Boolean> keyFirst;
    /**
     * sees every generic motion event before the window, panel open or not; a true result consumes
     * it
     */
    public final Function1<MotionEvent, Boolean> motionFirst;
    /**
     * run on the release of a back key that keyFirst declined and that didn't come from a mouse
     */
    public final Function0<Unit> onBack;
    /**
     * asked on every key and touch event; while it returns true, input bypasses the controls and
     * gestures
     */
    public final Function0<Boolean> panelOpen;
    /**
     * run when back is released while the panel is open
     */
    public final Function0<Unit> closePanel;
    /**
     * run for every pointer that goes down and is forwarded to the game, before any gesture
     * handling
     */
    public final Function0<Unit> onGameTouch;

    public InputRouter(android.view.Window.Callback target, ControllerView controller, PointerGestures gestures,
            Function1<KeyEvent, Boolean> keyFirst, Function1<MotionEvent, Boolean> motionFirst, Function0<Unit> onBack, final Function0<Boolean> panelOpen, Function0<Unit> closePanel, Function0<Unit> onGameTouch) {
        this.target = target;
        this.controller = controller;
        this.gestures = gestures;
        this.keyFirst = keyFirst;
        this.motionFirst = motionFirst;
        this.onBack = onBack;
        this.panelOpen = panelOpen;
        this.closePanel = closePanel;
        this.onGameTouch = onGameTouch;
        this.location = new int[]{0, 0};
    }
    // one bit per pointer id: held by the on-screen controls, or forwarded to the game as gestures
    public int claimed;
    /**
     * a down sets exactly one of the two bits for its pointer, and up, cancel or a reset clears it
     */
    public int forwarded;
    /**
     * controller's top-left in window coordinates, filled in place before each touch is routed;
     * touch x and y minus these give controller-local points
     */
    public final int[] location;

    // motionFirst gets the event before the window. scroll and button presses from an external, non-virtual
    // mouse count as mouse use
    @Override
    public boolean dispatchGenericMotionEvent(android.view.MotionEvent event) {
        android.view.InputDevice mouse;
        InputUse use = InputUse.INSTANCE;
        // the device must be both external and not virtual, so a built-in or virtual pointer is
        // never counted, only scrolls and button presses from a real external one
        if (event.isFromSource(8194) || event.isFromSource(1048584)) {
            InputDevice device = event.getDevice();
            mouse = device != null && device.isExternal() && !device.isVirtual() ? device : null;
            if (mouse != null) {

                int actionMasked = event.getActionMasked();
                // ACTION_SCROLL (8) and ACTION_BUTTON_PRESS (11) each count once; hover, move and
                // other actions are not counted
                if (actionMasked != 8) {
                    if (actionMasked == 11) {
                        use.count(InputUse.With.MOUSE, mouse);
                    }
                } else {
                    use.count(InputUse.With.MOUSE, mouse);
                }
            }
        }
        // counting happens whatever the outcome; motionFirst runs next and the window is asked
        // only when it declines, so an event is never handled by both
        boolean handledByController = ((Boolean) motionFirst.invoke(event)).booleanValue();
        if (handledByController || target.dispatchGenericMotionEvent(event)) {
            return true;
        }
        return false;
    }

    // with the panel open, back just closes the panel and other keys go straight to the window. otherwise
    // keyFirst gets the key first; an unhandled back that isn't from a mouse calls onBack
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // KEYCODE_BACK is 4 and ACTION_UP is 1; back is consumed on both down and up but closes
        // the panel only on up, so the down can't reach the window and the release acts once
        boolean haveka = ((Boolean) panelOpen.invoke()).booleanValue();
        if (haveka && event.getKeyCode() == 4) {
            if (event.getAction() == 1) {
                closePanel.invoke();
            }
            return true;
        }
        else {
            boolean checkob = ((Boolean) panelOpen.invoke()).booleanValue();
            if (checkob) {
                // with the panel open, keyFirst is skipped, so every key except back reaches the
                // window's views unfiltered
                return target.dispatchKeyEvent(event);
            }
            else {
                boolean b = ((Boolean) keyFirst.invoke(event)).booleanValue();
                if (b) {
                    return true;
                }
                // non-back keys, and a back coming from a mouse source (8194), are left to the
                // window; only a non-mouse back goes on to onBack
                if (event.getKeyCode() != 4 || event.isFromSource(8194)) {
                    return target.dispatchKeyEvent(event);
                }
                // the down is swallowed with no action; onBack runs once on the up, and not at all
                // if the system cancelled the press
                if (event.getAction() == 1 && !event.isCanceled()) {
                    onBack.invoke();
                }
                return true;
            }
        }
    }

    /**
     * this and the callbacks below do no input routing: each passes straight to target and returns
     * its result
     */
    @Override
    public void onWindowAttributesChanged(android.view.WindowManager.LayoutParams attrs) {
        target.onWindowAttributesChanged(attrs);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(android.view.KeyEvent event) {
        return target.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(android.view.MotionEvent event) {
        return target.dispatchTrackballEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        target.onWindowFocusChanged(hasFocus);
    }

    // touches go to the on-screen controls first; whatever they don't claim becomes mouse gestures in the game
    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent event) {
        // local names for the single-finger, undecided two-finger and three-finger modes that the
        // checks below compare against
        var desiredMode = PointerGestures.Mode.ONE;
        var ambiguousMode = PointerGestures.Mode.UNDECIDED;
        var tripleFingerMode = PointerGestures.Mode.THREE;
        PointerGestures.GestureTarget gt = this.gestures.target;
        // these alias the gestures list and arrays, so changes made through them change the
        // gestures state itself
        ArrayList<Integer> fingers = this.gestures.fingers;
        float[] fXpointer = this.gestures.xs;
        float[] fYpointer = this.gestures.ys;
        Runnable park = this.gestures.park;
        boolean b = ((Boolean) panelOpen.invoke()).booleanValue();
        boolean cpointsexist = false;
        Window.Callback target = this.target;
        if (b) {

            // on the first touch after the panel opens, anything held by the controls is released
            // and all gesture state dropped, so nothing stays pressed under the panel; later
            // touches find both masks zero and skip this
            cpointsexist = this.claimed != 0 || this.forwarded != 0;
            if (cpointsexist) {
                cpointsexist = this.claimed != 0;
                if (cpointsexist) {
                    this.controller.releaseAll();
                }
                this.claimed = 0;
                this.forwarded = 0;
                this.gestures.cancel();
            }
            return target.dispatchTouchEvent(event);
        }
        else if (event.isFromSource(8194)) {
            // touch events from a mouse source skip the controls and gestures and reach the window
            // as they are
            return target.dispatchTouchEvent(event);
        }
        else {
            // refreshed on every event so controls that moved or resized still get correct local
            // coordinates
            this.controller.getLocationInWindow(this.location);
            int action = event.getActionMasked();
            switch (action) {
                // ACTION_DOWN (0) and ACTION_POINTER_DOWN (5) share this path; only ACTION_DOWN,
                // which starts a new touch stream, first clears every earlier bit and gesture so
                // nothing left from before leaks into it
                case 0:
                case 5: {
                    cpointsexist = event.getActionMasked() == 0;
                    if (cpointsexist) {
                        if (this.claimed != 0) {
                            this.controller.releaseAll();
                        }
                        this.claimed = 0;
                        this.forwarded = 0;
                        this.gestures.cancel();
                    }
                    // only the pointer that changed, named by the action index, is routed; the
                    // others were assigned when they went down
                    int index = event.getActionIndex();
                    int pointerId = event.getPointerId(index);
                    float nx = event.getX(index);
                    int[] loc = this.location;
                    float nux = nx - (float)(long)(int)loc[0];
                    float firstc = event.getY(index);
                    float xp = firstc - (float)(long)(int)loc[1];
                    // a point inside a trackpad box is never offered to the controls; it is
                    // forwarded and forces trackpad behaviour for this touch, and any point the
                    // controller declines is forwarded too
                    boolean ontrackpad = this.controller.trackpadBoxAt(nux, xp);
                    if (!ontrackpad && this.controller.pointerDown(pointerId, nux, xp)) {
                        this.claimed |= 1 << pointerId;
                        InputUse.INSTANCE.count(InputUse.With.SCREEN_CONTROLS, null);
                    }
                    else {
                        this.forwarded |= 1 << pointerId;
                        InputUse.INSTANCE.count(InputUse.With.GAME_TOUCHES, null);
                        this.onGameTouch.invoke();
                        // gesture positions stay in window coordinates, unlike the
                        // controller-local ones above
                        float x = event.getX(index);
                        firstc = event.getY(index);
                        // positions are stored by pointer id, so xs and ys must be long enough for
                        // any id that arrives
                        fingers.add(pointerId);
                        fXpointer[pointerId] = x;
                        fYpointer[pointerId] = firstc;
                        // first game finger: it fixes trackpad or absolute mode, speed and
                        // carrying for the whole touch; later fingers only change the multi-finger
                        // mode
                        if (fingers.size() == 1) {
                            Settings s = this.gestures.settings;
                            // a park still pending from the last tap is removed so it can't run
                            // during this touch
                            UtilKt.getMainHandler().removeCallbacks(park);
                            this.gestures.downX = x;
                            this.gestures.downY = firstc;
                            this.gestures.trackpad = ontrackpad || s.getTouch() == Settings.Touch.TRACKPAD;
                            // the trackpad speed setting is a percentage: 150 gives speed 1.5, so
                            // a 20 px finger move shifts the cursor 30 px
                            this.gestures.speed = (float) s.getTrackpadSpeed() / 100.0F;
                            int[] held = gt.heldButtons();
                            boolean baz = (held.length==0) ;
                            // carrying is true when gt reports any held buttons; such a touch only
                            // moves the cursor and skips double-tap, long press and the tap click
                            this.gestures.carrying = !baz;
                            if (this.gestures.trackpad) {
                                PointerGestures gesture = this.gestures;
                                int[] loc2 = gesture.location;
                                android.view.View lorie = gesture.lorie;
                                gesture.lastX = x;
                                gesture.lastY = firstc;
                                gesture.dragged = false;
                                // a negative cursorX means no cursor position yet, so it is first
                                // centred on lorie; cursorDown is saved so a tap can click there
                                // even if the finger drifted slightly
                                if (gesture.cursorX < 0.0F) {
                                    lorie.getLocationInWindow(loc2);
                                    gesture.moveCursor(
                                        (float)(long)loc2[0] + (float)lorie.getWidth() / 2.0F,
                                        (float)(long)loc2[1] + (float)lorie.getHeight() / 2.0F
                                    );
                                }
                                gesture.cursorDownX = gesture.cursorX;
                                gesture.cursorDownY = gesture.cursorY;
                            }
                            else {
                                // absolute mode with nothing held: the cursor jumps to the finger
                                // at once
                                if (baz) {
                                    this.gestures.moveTo(x, firstc);
                                }
                                else {
                                    // lift the held buttons while the cursor jumps, then press them again
                                    int heldCount = held.length;

                                    for (int j = 0; j < heldCount; ++j) {
                                        int button = held[j];
                                        PointerGestures gesture = this.gestures;
                                        gesture.lorie.sendMouseEvent(0.0F, 0.0F, -button, false, false);
                                    }

                                    this.gestures.moveTo(x, firstc);

                                    for (int j = 0; j < heldCount; ++j) {
                                        int button = held[j];
                                        PointerGestures mouse = this.gestures;
                                        mouse.lorie.sendMouseEvent(0.0F, 0.0F, -button, true, false);
                                    }

                                }
                            }
                            if (!this.gestures.carrying) {
                                // a second tap within doubleTapMs and doubleTapSlop of the last
                                // recorded tap; lastTapAt is zeroed so a third tap starts a new
                                // pair, and if gt consumes it no long press is posted
                                if (SystemClock.uptimeMillis() - this.gestures.lastTapAt < this.gestures.doubleTapMs && (float)Math.hypot((double)(x - this.gestures.lastTapX), (double)(firstc - this.gestures.lastTapY)) < this.gestures.doubleTapSlop) {
                                    this.gestures.lastTapAt = 0L;
                                    if (gt.doubleTapped()) {
                                        return true;
                                    }
                                }

                                // getLongPress is both the switch and the delay in milliseconds: 0
                                // or less posts nothing
                                if (s.getLongPress() > 0) {
                                    UtilKt.getMainHandler().postDelayed(this.gestures.longPress, s.getLongPress());
                                }
                            }
                        }
                        else {
                            // a second finger turns a plain single-finger touch into an undecided
                            // two-finger gesture, saving the start time, span and midpoint the
                            // move handler measures from; during a hold the second finger changes
                            // nothing
                            if (fingers.size() == 2 && !this.gestures.getHolding() && this.gestures.mode == desiredMode) {
                                this.gestures.stopWaiting();
                                this.gestures.mode = ambiguousMode;
                                this.gestures.twoFingerStart = SystemClock.uptimeMillis();
                                this.gestures.spanRef = this.gestures.span();
                                this.gestures.midStartX = this.gestures.midX();
                                this.gestures.midStartY = this.gestures.midY();
                            }
                            else {
                                // a third finger counts only while the two-finger gesture is still
                                // undecided and gt takes three fingers; once pinch or scroll is
                                // chosen it is ignored
                                if (fingers.size() == 3 && this.gestures.mode == ambiguousMode && gt.getTakesThreeFingers()) {
                                    this.gestures.mode = tripleFingerMode;
                                    return true;
                                }
                            }
                        }
                    }
                    return true;
                }
                // ACTION_UP (1) and ACTION_POINTER_UP (6): the lifted pointer is handled by
                // whichever mask holds its bit, and an id in neither is ignored
                case 1:
                case 6: {
                    int index = event.getActionIndex();
                    int pid = event.getPointerId(index);
                    int locPosition2 = this.claimed;
                    int compareBit = 1 << pid;
                    cpointsexist = (locPosition2 & compareBit) != 0;
                    if (cpointsexist) {
                        compareBit = this.claimed;
                        this.claimed = compareBit & ~(1 << pid);
                        this.controller.pointerUp(pid);
                    }
                    else {
                        int forward = this.forwarded;
                        cpointsexist = (forward & compareBit) != 0;
                        if (cpointsexist) {
                            float fx = event.getX(index);
                            float fy = event.getY(index);
                            // the last position is stored before the mode checks, so taps and span
                            // see where the finger left
                            fXpointer[pid] = fx;
                            fYpointer[pid] = fy;
                            if (this.gestures.mode == tripleFingerMode) {
                                // a three-finger tap must end within 300 ms of the second finger
                                // going down, timed from twoFingerStart; a slower one just ends as
                                // LIFTED
                                if (SystemClock.uptimeMillis() - this.gestures.twoFingerStart < 300L) {
                                    gt.threeFingerTap();
                                }

                                // LIFTED keeps the remaining fingers from being read as a new one-
                                // or two-finger gesture until all are up
                                this.gestures.mode = PointerGestures.Mode.LIFTED;
                            }
                            else if (this.gestures.mode == desiredMode) {
                                // only the last finger of a single-finger touch ends a tap, hold
                                // or carry
                                if (fingers.size() == 1) {
                                    this.gestures.stopWaiting();
                                    // a carry ends with no click and leaves gt's held buttons as
                                    // they were
                                    if (this.gestures.carrying) {
                                        this.gestures.carrying = false;
                                    }
                                    else {
                                        cpointsexist = this.gestures.getHolding();
                                        if (cpointsexist) {
                                            PointerGestures stoppedDrag = this.gestures;
                                            // a hold ends by releasing the button pressed for a
                                            // drag, if any, then telling gt; heldMouse back to 0
                                            // marks no button down
                                            if (stoppedDrag.heldMouse != 0) {
                                                stoppedDrag.lorie.sendMouseEvent(0.0F, 0.0F, (byte)stoppedDrag.heldMouse, false, false);
                                            }

                                            this.gestures.heldMouse = 0;
                                            gt.release();
                                        }
                                        else if (this.gestures.trackpad) {
                                            // a dragged trackpad touch clicks nothing; an
                                            // undragged one records the finger position, not the
                                            // cursor, because double-tap distance is measured
                                            // between fingers
                                            cpointsexist = this.gestures.dragged;
                                            // a trackpad tap clicks where the cursor was when the finger went down
                                            if (!cpointsexist) {
                                                PointerGestures trackpadTap = this.gestures;
                                                trackpadTap.moveCursor(trackpadTap.cursorDownX, trackpadTap.cursorDownY);
                                                trackpadTap.lorie.sendMouseEvent(0.0F, 0.0F, (byte)1, true, false);
                                                trackpadTap.lorie.sendMouseEvent(0.0F, 0.0F, (byte)1, false, false);
                                                trackpadTap.lastTapAt = SystemClock.uptimeMillis();
                                                trackpadTap.lastTapX = fx;
                                                trackpadTap.lastTapY = fy;
                                            }
                                        }
                                        else {
                                            // absolute tap: move to the lifted point, send a left
                                            // press and release (button 1), and record the tap for
                                            // double-tap detection
                                            PointerGestures tapCursor = this.gestures;
                                            tapCursor.moveTo(fx, fy);
                                            tapCursor.lorie.sendMouseEvent(0.0F, 0.0F, (byte)1, true, false);
                                            tapCursor.lorie.sendMouseEvent(0.0F, 0.0F, (byte)1, false, false);
                                            tapCursor.lastTapAt = SystemClock.uptimeMillis();
                                            tapCursor.lastTapX = fx;
                                            tapCursor.lastTapY = fy;
                                        }

                                        // in absolute mode parkAfterTap decides per tap whether
                                        // park runs 150 ms later; a new first finger within that
                                        // time removes it again
                                        if (!this.gestures.trackpad) {
                                            Function0<Boolean> parkAfterTap = this.gestures.parkAfterTap;
                                            if (parkAfterTap != null) {
                                                cpointsexist = ((Boolean) parkAfterTap.invoke()).booleanValue();
                                                if (cpointsexist) {
                                                    UtilKt.getMainHandler().postDelayed(park, 150L);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else {
                                // any other mode: an undecided two-finger gesture lifted within
                                // 300 ms of its start is a two-finger tap, while pinch, scroll or
                                // an already lifted gesture just become LIFTED
                                cpointsexist = this.gestures.mode == ambiguousMode;
                                if (cpointsexist && SystemClock.uptimeMillis() - this.gestures.twoFingerStart < 300L) {
                                    gt.twoFingerTap();
                                }

                                this.gestures.mode = PointerGestures.Mode.LIFTED;
                            }

                            // Integer.valueOf makes remove drop the id by value instead of the
                            // element at that index
                            fingers.remove(Integer.valueOf(pid));
                            cpointsexist = fingers.isEmpty();
                            if (cpointsexist) {
                                // mode returns to single-finger only once every forwarded finger
                                // is up
                                this.gestures.mode = desiredMode;
                            }

                            this.forwarded &= ~(1 << pid);
                        }
                    }
                    return true;
                }
                // ACTION_MOVE (2) batches all pointers; each is routed by its own bit, claimed
                // ones in controller-local coordinates
                case 2: {
                    int pointerCount = event.getPointerCount();

                    for (int index = 0; index < pointerCount; ++index) {
                        int pointer = event.getPointerId(index);
                        int pbit = 1 << pointer;
                        cpointsexist = (this.claimed & pbit) != 0;
                        if (cpointsexist) {
                            this.controller.pointerMove(pointer, event.getX(index) - (float)(long)(int)this.location[0], event.getY(index) - (float)(long)(int)this.location[1]);
                        }
                        else {
                            cpointsexist = (pbit & this.forwarded) != 0;
                            if (cpointsexist) {
                                float nx = event.getX(index);
                                float ny = event.getY(index);
                                float slop = this.gestures.slop;
                                // forwarded ids no longer in fingers are skipped without storing
                                // their position
                                if (!fingers.contains(pointer)) {
                                    continue;
                                }

                                fXpointer[pointer] = nx;
                                fYpointer[pointer] = ny;
                                if (this.gestures.mode == desiredMode) {
                                    // single-finger mode with extra fingers, which a hold allows,
                                    // stores positions but moves nothing
                                    if (fingers.size() != 1) {
                                        continue;
                                    }
                                    PointerGestures mouseMode = this.gestures;
                                    if (mouseMode.trackpad) {
                                        cpointsexist = mouseMode.dragged;
                                        // dragged flips once the finger leaves tapSlop from its
                                        // down point; the cursor follows relative deltas times
                                        // speed either way, which is why a tap clicks at
                                        // cursorDown
                                        if (!cpointsexist && (float)Math.hypot((double)(nx - mouseMode.downX), (double)(ny - mouseMode.downY)) > mouseMode.tapSlop) {
                                            mouseMode.dragged = true;
                                            mouseMode.stopWaiting();
                                        }

                                        float cx = mouseMode.cursorX + (nx - mouseMode.lastX) * mouseMode.speed;
                                        float cy = mouseMode.cursorY + (ny - mouseMode.lastY) * mouseMode.speed;
                                        mouseMode.moveCursor(cx, cy);
                                        mouseMode.lastX = nx;
                                        mouseMode.lastY = ny;
                                    }
                                    else if (mouseMode.getHolding() || mouseMode.carrying) {
                                        // a hold or carry keeps the cursor directly under the
                                        // finger
                                        mouseMode.moveTo(nx, ny);
                                    }
                                    else {
                                        // past the slop a touch turns into a left-button drag from where it went down
                                        float dx = nx - mouseMode.downX;
                                        float dy = ny - mouseMode.downY;
                                        // the press is sent at downX, downY before jumping to the
                                        // finger, so the drag starts where the touch began;
                                        // heldMouse = 1 lets the lift release it
                                        if ((float) Math.hypot(dx, dy) > slop) {
                                            mouseMode.stopWaiting();
                                            mouseMode.moveTo(mouseMode.downX, mouseMode.downY);
                                            mouseMode.lorie.sendMouseEvent(0.0F, 0.0F, (byte) 1, true, false);
                                            mouseMode.heldMouse = 1;
                                            mouseMode.moveTo(nx, ny);
                                        }
                                    }
                                } else if (fingers.size() >= 2 && this.gestures.mode != tripleFingerMode) {
                                    float span = this.gestures.span();
                                    float cx = this.gestures.midX();
                                    float cy = this.gestures.midY();
                                    PointerGestures zoomMode = this.gestures;
                                    if (zoomMode.mode == ambiguousMode) {
                                        // a two-finger gesture becomes a pinch or a scroll once it moves far enough
                                        float p2 = 2.0F * slop;
                                        // a pinch wins if the span changed by more than twice
                                        // slop; otherwise a midpoint move over twice slop makes a
                                        // scroll, and below both the gesture stays undecided; with
                                        // slop 10, span 200 to 225 is a pinch
                                        boolean claimZoom = Math.abs(span - zoomMode.spanRef) > p2;
                                        PointerGestures.Mode mode;
                                        if (claimZoom) {
                                            mode = PointerGestures.Mode.PINCH;
                                        } else {
                                            boolean scrolled = (float) Math.hypot(cx - this.gestures.midStartX, cy - this.gestures.midStartY) > p2;
                                            if (!scrolled) {
                                                continue;
                                            }
                                            mode = PointerGestures.Mode.SCROLL;
                                        }
                                        this.gestures.mode = mode;
                                        // both references restart at the moment of choice, so the
                                        // first step counts from here, not from where the fingers
                                        // went down
                                        this.gestures.spanRef = span;
                                        this.gestures.scrollRef = cy;
                                        // in absolute mode the cursor is put at the fingers'
                                        // midpoint before zoom or wheel steps are sent
                                        if (!this.gestures.trackpad) {
                                            this.gestures.moveTo(cx, cy);
                                        }
                                    }


                                    zoomMode = this.gestures;
                                    var action2 = zoomMode.mode;
                                    switch (action2) {
                                        case PINCH: {
                                            // one zoom step per factor of 1.18 in finger span
                                            int cl = (int) ((float) Math.log(span / zoomMode.spanRef) / 0.1655144F);
                                            // 0.1655144 is ln 1.18; a doubled span gives ln 2 /
                                            // 0.1655 ≈ 4.19, so 4 steps and spanRef grows by
                                            // 1.18^4 ≈ 1.94, the remainder kept for later moves;
                                            // truncation toward zero makes pinching in negative
                                            int steps = cl;
                                            if (cl != 0) {
                                                gt.zoom(steps);
                                                var viewlore = this.gestures;
                                                viewlore.spanRef *= (float) Math.pow(1.18F, steps);
                                            }
                                            break;
                                        }
                                        case SCROLL: {
                                            PointerGestures scrollMode = this.gestures;
                                            float scroll = scrollMode.scrollRef;
                                            float stepUp = scrollMode.scrollStep;
                                            // fingers moving up give positive steps: scrollRef
                                            // 500, cy 410, scrollStep 40 gives 90 / 40 truncated
                                            // to 2, wheel(2), and scrollRef 420 carries the 10 px
                                            // remainder
                                            int steps2 = (int) ((scroll - cy) / stepUp);
                                            if (steps2 != 0) {
                                                scrollMode.wheel(steps2);
                                                var lorie2 = this.gestures;
                                                lorie2.scrollRef -= (float) steps2 * stepUp;
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }

                    return true;
                }
                // ACTION_CANCEL (3) drops everything as a fresh down does: controls released, both
                // masks cleared, gestures cancelled
                case 3:
                    cpointsexist = this.claimed != 0;
                    if (cpointsexist) {
                        this.controller.releaseAll();
                    }

                    this.claimed = 0;
                    this.forwarded = 0;
                    this.gestures.cancel();
                    return true;
                // any other touch action is left to the window unchanged
                default:
                    return this.target.dispatchTouchEvent(event);
            }
        }
    }

    @Override
    public android.view.View onCreatePanelView(int featureId) {
        return target.onCreatePanelView(featureId);
    }
    @Override
    public boolean onCreatePanelMenu(int featureId, android.view.Menu menu) {
        return target.onCreatePanelMenu(featureId, menu);
    }
    @Override
    public boolean onPreparePanel(int featureId, android.view.View view, android.view.Menu menu) {
        return target.onPreparePanel(featureId, view, menu);
    }
    @Override
    public boolean onMenuOpened(int featureId, android.view.Menu menu) {
        return target.onMenuOpened(featureId, menu);
    }
    @Override
    public boolean onMenuItemSelected(int featureId, android.view.MenuItem item) {
        return target.onMenuItemSelected(featureId, item);
    }
    @Override
    public android.view.ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback) {
        return target.onWindowStartingActionMode(callback);
    }
    @Override
    public void onPanelClosed(int featureId, android.view.Menu menu) {
        target.onPanelClosed(featureId, menu);
    }
    @Override
    public boolean onSearchRequested() {
        return target.onSearchRequested();
    }
    @Override
    public boolean onSearchRequested(android.view.SearchEvent searchEvent) {
        return target.onSearchRequested(searchEvent);
    }
    @Override
    public void onActionModeStarted(android.view.ActionMode mode) {
        target.onActionModeStarted(mode);
    }
    @Override
    public void onActionModeFinished(android.view.ActionMode mode) {
        target.onActionModeFinished(mode);
    }
    @Override
    public void onContentChanged() {
        target.onContentChanged();
    }
    @Override
    public android.view.ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback, int type) {
        return target.onWindowStartingActionMode(callback, type);
    }
    /**
     * attach and detach notices are passed on so target still follows the window's lifecycle
     */
    @Override
    public void onAttachedToWindow() {
        target.onAttachedToWindow();
    }
    @Override
    public boolean dispatchPopulateAccessibilityEvent(android.view.accessibility.AccessibilityEvent event) {
        return target.dispatchPopulateAccessibilityEvent(event);
    }
    @Override
    public void onDetachedFromWindow() {
        target.onDetachedFromWindow();
    }
}
