/*
 * Builds the in-game layer over the X display: a controller view, a stats overlay fed by frame,
 * CPU, battery and GPU-memory samplers, touch gestures and gamepad handling. The init block wires
 * these in a fixed order because each piece takes the one before it: the view needs the overlay,
 * and the gestures need the view's output. Key events pass through a hook that counts external
 * devices and offers the key to the gamepads before the display's own listener sees it. The window
 * callback is wrapped by a router that sees every event first, and soft-keyboard requests all go
 * through showKeyboard.
 */
package app.alveria.ui.screens.game

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import app.alveria.LauncherActivity
import app.alveria.core.controller.Gamepads
import app.alveria.core.controller.Input
import app.alveria.core.controller.InputBridge
import app.alveria.core.controller.InputUse
import app.alveria.core.controller.isGamepad
import app.alveria.core.controller.keyboardConnected
import app.alveria.core.game.FrameCounter
import app.alveria.core.game.Session
import app.alveria.core.stats.StatsSampler
import app.alveria.core.system.Paths
import app.alveria.core.system.Settings
import app.alveria.core.system.mainHandler
import app.alveria.ui.controller.ControllerView
import app.alveria.ui.controller.InputRouter
import app.alveria.ui.controller.KeyOut
import app.alveria.ui.controller.PointerGestures
import com.termux.x11.MainActivity

/** Sets up the running game's controls, stats overlay and input chain. */
class GameScreen(activity: MainActivity) {
    val settings = Settings(activity)
    val view: ControllerView
    val overlay: OverlayView
    val gestures: PointerGestures
    val pads: Gamepads
    val border: GameBorder

    /** Puts the keyboard back after a touch. */
    var keyboardBack: Runnable = Runnable {}

    val input = Session.input

    init {
        overlay = OverlayView(
            activity,
            StatsSampler(
                FrameCounter(Paths(activity).frames),
                { Session.playing?.program?.pid },
                {
                    // Battery temperature in degrees, from the sticky broadcast's tenths
                    val intent = runCatching {
                        activity.applicationContext.registerReceiver(
                            null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                        )
                    }.getOrNull()
                    // A missing extra falls back to Int.MIN_VALUE and is dropped, as are zero or
                    // negative readings; a reading of 315 becomes 31.5.
                    intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
                        ?.takeIf { it != Int.MIN_VALUE && it > 0 }
                        ?.let { it / 10.0f }
                },
                Paths(activity).gpuMemory,
            )
        )
        overlay.keys = input == Input.KEYS
        view = ControllerView(activity, input, overlay) { overlay.sprites = it }
        gestures = PointerGestures(activity, input, view.gestureOut) {
            if (settings.vibration) view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        }
        val toLauncher = {
            activity.startActivity(
                Intent(activity, LauncherActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }
        pads = Gamepads(activity, toLauncher) { view.padInHand = it }
        border = GameBorder(activity)
        // The controller view is added before the overlay, so the overlay draws on top of it.
        activity.addContentView(view, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        activity.addContentView(overlay, FrameLayout.LayoutParams(
            WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.START
        ))
        // The overlay starts hidden even though it is already in the layout.
        overlay.visibility = View.GONE

        view.onKeyboard = { activity.lorieView.toggleKeyboardVisible() }
        // A hide request always runs at once; only a show request waits for window focus.
        InputBridge.onTextInput = { onText ->
            val lorie = activity.lorieView
            // Without focus the keyboard waits until the window gains it
            if (!onText || lorie.hasWindowFocus()) showKeyboard(activity, onText)
            else lorie.viewTreeObserver.addOnWindowFocusChangeListener(
                KeyboardFocusListener(lorie, this, activity)
            )
        }
        // keyboardAfterTouch runs whatever this holds when the touch ends, so this replaces the
        // no-op default with a hide.
        keyboardBack = Runnable {
            showKeyboard(activity, false)
        }
        if (input == Input.KEYS) {
            // Negative codes are mouse buttons; the rest go to the display as key presses.
            view.keyOut = KeyOut { code, down ->
                if (code < 0) activity.lorieView.sendMouseEvent(0f, 0f, -code, down, false)
                else activity.lorieView.dispatchKeyEvent(KeyEvent(if (down) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP, code))
            }
            // In KEYS mode, whether the pointer parks after a tap follows whether the view reports
            // a window as open.
            gestures.parkAfterTap = { view.windowOpen }
            view.onSetShown = {
                overlay.aside = it == "window"
                if (it == "window") {
                    val park = gestures.park
                    // The pending park is cancelled and run at once, but only outside trackpad
                    // mode and with no finger down; otherwise it is left to run as already
                    // scheduled.
                    if (gestures.settings.touch != Settings.Touch.TRACKPAD && gestures.fingers.isEmpty()) {
                        mainHandler.removeCallbacks(park)
                        park.run()
                    }
                }
            }
        }

        // Counts external mice and keyboards on a first press, then offers the key to the pads
        val keyHook = { event: KeyEvent ->
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount <= 0) {
                // Only external, non-virtual, non-gamepad devices are counted, and only on the
                // first down, so key repeats never add to the count.
                val device = event.device?.takeIf { it.isExternal && !it.isVirtual && !it.isGamepad() }
                if (device != null) {
                    if (event.isFromSource(InputDevice.SOURCE_MOUSE)) {
                        InputUse.count(InputUse.With.MOUSE, device)
                    } else if (device.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
                        InputUse.count(InputUse.With.KEYBOARD, device)
                    }
                }
            }
            pads.key(event)
        }
        val lorieKeys = activity.mLorieKeyListener
        // If keyHook consumes the key, the short-circuit means the display's original listener
        // never sees it.
        val keyListener = View.OnKeyListener { v, keyCode, event ->
            keyHook(event) || lorieKeys.onKey(v, keyCode, event)
        }
        // Storing the wrapper back on the activity as well means code that reads this field gets
        // the chained listener rather than the bare one.
        activity.mLorieKeyListener = keyListener
        activity.lorieView.setOnKeyListener(keyListener)

        // The router keeps the existing callback to pass events on to, so that callback must be
        // set by now. Kinds 0 and 16 route keys and joystick motion to the pads.
        activity.window.callback = InputRouter(
            activity.window.callback!!,
            view,
            gestures,
            BoundCallbacks<KeyEvent, Boolean>(pads, 0),
            BoundCallbacks<MotionEvent, Boolean>(pads, 16),
            toLauncher,
            { view.panelOpen },
            view::closePanel,
            ::keyboardAfterTouch,
        )
    }

    private fun keyboardAfterTouch() {
        keyboardBack.run()
    }

    fun showKeyboard(activity: MainActivity, show: Boolean) {
        // When a hardware keyboard is in use, the soft keyboard is neither shown nor hidden here.
        if (input == Input.KEYBOARD || keyboardConnected(activity)) return
        activity.lorieView.setKeyboardVisible(show)
    }
}
