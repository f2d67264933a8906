/*
 * The gesture target of the PAD and KEYS inputs (the role that stood under a library name). Taps,
 * drags and double taps act as the mouse does (MouseGestures). With the pad, a long press holds
 * the pad's WEST button and a pinch pulses zoom notches (PadPresses). With keys, the long press
 * and the two- and three-finger taps play the keys the layout gives each Gesture, through
 * GestureOut, and the mouse buttons held by on-screen keys are reported as held buttons.
 */
package app.alveria.ui.controller

import app.alveria.core.controller.PadButton

/** Touch gestures on the game for the on-screen pad ([out] null) or keys. */
class TouchGestures(gestures: PointerGestures, val out: GestureOut?) : MouseGestures(gestures) {

    constructor(gestures: PointerGestures) : this(gestures, null) {
        gestures.pad = PadPresses()
    }

    /** The keys the long press holds, while it holds them. */
    private var heldKeys: IntArray? = null

    override fun cancel() {
        gestures.pad?.pending = 0
    }

    override fun getHolding() = gestures.heldPad != null || heldKeys != null

    override fun getTakesThreeFingers() = out != null

    /** The mouse buttons that on-screen keys hold, as KeyOut's negative codes. */
    override fun heldButtons(): IntArray =
        out?.view?.keyOut?.held?.keys?.filter { it < 0 }?.toIntArray() ?: PointerGestures.NO_BUTTONS

    override fun longPress(): Boolean {
        val pad = gestures.pad
        if (pad != null) {
            pad.hold(PadButton.WEST)
            gestures.heldPad = PadButton.WEST
            return true
        }
        val keys = out!!.keys(Gesture.LONG_PRESS)
        out.view.keyOut?.press(keys)
        heldKeys = keys
        return true
    }

    override fun release() {
        gestures.heldPad?.let { gestures.pad?.release(it) }
        gestures.heldPad = null
        heldKeys?.let { out?.view?.keyOut?.release(it) }
        heldKeys = null
    }

    override fun twoFingerTap() = if (out == null) super.twoFingerTap() else tap(Gesture.TWO_FINGER_TAP)

    override fun threeFingerTap() { if (out != null) tap(Gesture.THREE_FINGER_TAP) }

    override fun zoom(direction: Int) {
        val pad = gestures.pad ?: return super.zoom(direction)
        // Notches are owed and pulsed out one at a time; a chain already running takes them on.
        pad.pending += direction
        if (!pad.zooming) pad.nextZoom()
    }

    /** Presses and lets go of the keys of [gesture]. */
    private fun tap(gesture: Gesture) {
        val keys = out!!.keys(gesture)
        out.view.keyOut?.press(keys)
        out.view.keyOut?.release(keys)
    }
}
