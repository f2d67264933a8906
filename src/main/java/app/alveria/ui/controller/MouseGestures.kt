/*
 * The gesture target of the KEYBOARD input (the role that stood under a library name): with a
 * keyboard in hand, touches on the game act as a plain mouse. A long press holds the right
 * button, a two-finger tap clicks it, a double tap that stays down drags with the left button,
 * and a pinch turns the wheel. Held buttons are recorded in PointerGestures.heldMouse, which
 * InputRouter lets go when the finger lifts.
 */
package app.alveria.ui.controller

import app.alveria.core.system.mainHandler

/** Touch gestures as a plain mouse. */
open class MouseGestures(val gestures: PointerGestures) : PointerGestures.GestureTarget {
    override fun cancel() {}

    /** A second tap still down after the double-tap time starts a drag (holdAfterDoubleTap). */
    override fun doubleTapped(): Boolean {
        mainHandler.postDelayed(gestures.doubleTapHold, gestures.doubleTapMs)
        return true
    }

    override fun getHolding() = false

    override fun getTakesThreeFingers() = false

    override fun heldButtons(): IntArray = PointerGestures.NO_BUTTONS

    override fun holdAfterDoubleTap() = hold(1)

    override fun longPress() = hold(3)

    override fun release() {}

    override fun threeFingerTap() {}

    override fun twoFingerTap() {
        gestures.lorie.sendMouseEvent(0f, 0f, 3, true, false)
        gestures.lorie.sendMouseEvent(0f, 0f, 3, false, false)
    }

    override fun zoom(direction: Int) = gestures.wheel(direction)

    /** Holds mouse [button] down at the cursor until the finger lifts. */
    fun hold(button: Int): Boolean {
        gestures.lorie.sendMouseEvent(0f, 0f, button, true, false)
        gestures.heldMouse = button.toByte()
        return true
    }
}
