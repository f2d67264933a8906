/*
 * Turns Android gamepad key and motion input into presses and axis values on VirtualPad under the
 * GAMEPAD source, and tracks whether a gamepad is in use, reporting each change through onInUse.
 * The constructor registers this object as an input-device listener and checks for a built-in pad.
 * key handles key events and uses press for buttons. tilt handles analog values. The inUse flag
 * only moves from false to true inside the guarded blocks, so onInUse fires on transitions rather
 * than on every event. Removing the last device that passes the isGamepad check clears
 * the flag and releases the pad.
 */
package app.alveria.core.controller;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;

import app.alveria.core.system.UtilKt;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class Gamepads implements InputManager.InputDeviceListener {
    public final Context context;
    public final InputManager input;
    /**
     * Looked up in key with both the key code and the device descriptor.
     */
    public final ButtonMap buttons;
    public final Function0<Unit> onHome;
    public final Function1<Boolean, Unit> onInUse;
    /**
     * Device that gets credit for use when tilt sees a large deflection; while null, tilt still
     * moves the axis but marks nothing in use.
     */
    public InputDevice moving;
    /**
     * Cleared to 0 together with inUse when the last gamepad is removed.
     */
    public int hat;
    public boolean inUse;
    public static final PadAxis[] TRIGGERS = {PadAxis.LEFT_TRIGGER, PadAxis.RIGHT_TRIGGER};

    public Gamepads(Context context, Function0<Unit> onHome, Function1<Boolean, Unit> onInUse) {
        this.context = context;
        this.onHome = onHome;
        this.onInUse = onInUse;
        this.input = context.getSystemService(InputManager.class);
        this.buttons = new ButtonMap(context);
        // Registering with the main handler means onInputDeviceRemoved runs on the main thread.
        this.input.registerInputDeviceListener(this, UtilKt.getMainHandler());
        // A built-in (non-external) gamepad counts as in use from the start.
        Iterator<InputDevice> it = GamepadsKt.gamepads(context).iterator();
        // Only the first non-external device matters, and the loop stops there; external pads mark
        // use only once key or tilt sees input from them.
        while (it.hasNext()) {
            if (it.next().isExternal()) {
                continue;
            }
            if (!this.inUse) {
                this.inUse = true;
                this.onInUse.invoke(true);
            }
            break;
        }
    }

    @Override // android.hardware.input.InputManager.InputDeviceListener
    public final void onInputDeviceAdded(int i) {
    }

    @Override // android.hardware.input.InputManager.InputDeviceListener
    public final void onInputDeviceChanged(int i) {
    }

    @Override // android.hardware.input.InputManager.InputDeviceListener
    public final void onInputDeviceRemoved(int i) {
        // If no gamepad was ever marked in use, there is nothing to release.
        if (this.inUse) {
            // Releases the virtual pad once no gamepad is left.
            Iterator<InputDevice> it = GamepadsKt.devices(this.context).iterator();
            while (true) {
                if (!it.hasNext()) {
                    this.inUse = false;
                    this.hat = 0;
                    VirtualPad.INSTANCE.release(VirtualPad.Source.GAMEPAD);
                    this.onInUse.invoke(false);
                    return;
                }
                // Walks the unfiltered device sequence and stops at the first device
                // isGamepad accepts, so a removal while another such device remains
                // leaves all state untouched.
                if (GamepadsKt.isGamepad(it.next())) {
                    return;
                }
            }
        }
    }

    /**
     * A target may carry a trigger axis, a button, or both; a trigger is driven fully on (32767)
     * or fully off (0), because a key gives no analog depth.
     */
    public static void press(PadTarget padTarget, boolean z) {
        PadAxis padAxis = padTarget.trigger;
        if (padAxis != null) {
            VirtualPad.INSTANCE.axis(VirtualPad.Source.GAMEPAD, padAxis, z ? Short.MAX_VALUE : 0);
        }
        PadButton padButton = padTarget.button;
        if (padButton != null) {
            VirtualPad.INSTANCE.button(VirtualPad.Source.GAMEPAD, padButton, z);
        }
    }

    /**
     * Returns true when the event is consumed as gamepad input. It returns false for non-gamepad
     * devices, unmapped keys and targets with neither trigger nor button, so the caller can pass
     * those on.
     */
    public final boolean key(KeyEvent keyEvent) {
        PadTarget target;
        InputDevice device = keyEvent.getDevice();
        if (device != null) {
            if (!GamepadsKt.isGamepad(device)) {
                device = null;
            }
            InputDevice dev = device;
            if (dev != null) {
                String descriptor = dev.getDescriptor();
                descriptor.getClass();
                int keyCode = keyEvent.getKeyCode();
                target = this.buttons.target(keyCode, descriptor);
                if (target != null) {
                    // Action 0 is KeyEvent.ACTION_DOWN; any other action, including up, counts as
                    // a release.
                    boolean down = keyEvent.getAction() == 0;
                    if (target == PadTarget.HOME) {
                        // HOME is consumed on both down and up, but onHome runs only on an up
                        // (action 1) that was not canceled, so one press triggers it once.
                        if (keyEvent.getAction() == 1 && !keyEvent.isCanceled()) {
                            this.onHome.invoke();
                        }
                        return true;
                    } else if (target.trigger != null) {
                        boolean blocked = false;
                        // For key codes 104 and 105, the key is ignored when hasEither
                        // reports either of the paired numbers for the device, but it is still
                        // consumed.
                        switch (keyEvent.getKeyCode()) {
                            case 104:
                                blocked = GamepadsKt.hasEither(dev, 17, 23);
                                break;
                            case 105:
                                blocked = GamepadsKt.hasEither(dev, 18, 22);
                                break;
                        }
                        // Repeats are dropped so that holding the key neither resends the full
                        // value nor counts use again.
                        if (keyEvent.getRepeatCount() == 0 && !blocked) {
                            if (down) {
                                InputUse.INSTANCE.count(InputUse.With.GAMEPAD, dev);
                                if (!this.inUse) {
                                    this.inUse = true;
                                    this.onInUse.invoke(true);
                                }
                            }
                            VirtualPad.INSTANCE.axis(VirtualPad.Source.GAMEPAD, target.trigger, down ? Short.MAX_VALUE : 0);
                        }
                        return true;
                    } else if (target.button == null) {
                        return false;
                    } else {
                        // Auto-repeats are consumed without effect, so a held button stays a
                        // single press.
                        if (keyEvent.getRepeatCount() > 0) {
                            return true;
                        }
                        if (down) {
                            // Only key-down counts as use; a release never raises inUse.
                            InputUse.INSTANCE.count(InputUse.With.GAMEPAD, dev);
                            if (!this.inUse) {
                                this.inUse = true;
                                this.onInUse.invoke(true);
                            }
                        }
                        press(target, down);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Deflection strictly beyond 0.5 in either direction adds the moving device to InputUse.used
     * under the InputUse lock; exactly 0.5 or less still moves the axis but records no use.
     */
    public final void tilt(PadAxis padAxis, float f) {
        if (Math.abs(f) > 0.5f) {
            InputDevice dev = this.moving;
            if (dev != null) {
                synchronized (InputUse.INSTANCE) {
                    InputUse.used.add(InputUse.device(dev));
                }
                if (!this.inUse) {
                    this.inUse = true;
                    this.onInUse.invoke(true);
                }
            }
        }
        // The value is clamped to [-1, 1] and scaled to the 16-bit range, so f = -2.0 becomes -1.0
        // and then -32767, and f = 1.0 gives 32767.
        VirtualPad.INSTANCE.axis(VirtualPad.Source.GAMEPAD, padAxis, MathKt.roundToInt(RangesKt.coerceIn(f, -1.0f, 1.0f) * 32767.0f));
    }
}
