package app.alveria.core.controller

import android.view.KeyEvent

/**
 * The four d-pad directions, each with its bit in a direction mask, its pad button and its key
 * code, and its unit vector on screen (y grows downwards). The declaration order is the arm order the painters use: top, bottom, left, right.
 */
enum class DpadDir(
    @JvmField val bit: Byte, @JvmField val button: PadButton, @JvmField val keyCode: Int,
    @JvmField val dx: Float, @JvmField val dy: Float,
) {
    UP(1, PadButton.DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, 0f, -1f),
    DOWN(2, PadButton.DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0f, 1f),
    LEFT(4, PadButton.DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, -1f, 0f),
    RIGHT(8, PadButton.DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, 1f, 0f);

    companion object {
        @JvmField
        val ALL: Array<DpadDir> = entries.toTypedArray()

        /** The direction mask of a stick position (see [InputBridge.state]). */
        @JvmStatic
        fun state(x: Float, y: Float, threshold: Float): Int = InputBridge.state(x, y, threshold)
    }
}
