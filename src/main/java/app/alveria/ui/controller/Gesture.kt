/*
 * The touch gestures on the game that play keys in keys mode. Each has the id it is saved under
 * in the layout JSON, the title the touch panel shows, and the key codes it plays unless the
 * layout says otherwise (PadLayout.gestures). Negative codes are mouse buttons, as in KeyOut:
 * -1 left, -2 middle, -3 right.
 */
package app.alveria.ui.controller

/** A gesture that plays keys, with its stored id, its title and its default keys. */
enum class Gesture(val id: String, val title: String, val default: IntArray) {
    /** Held for as long as the finger stays down. */
    LONG_PRESS("long-press", "Long press", intArrayOf(-3)),
    TWO_FINGER_TAP("two-finger-tap", "Two-finger tap", intArrayOf(-3)),
    THREE_FINGER_TAP("three-finger-tap", "Three-finger tap", intArrayOf(-2)),
}
