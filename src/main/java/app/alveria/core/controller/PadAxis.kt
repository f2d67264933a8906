package app.alveria.core.controller

/**
 * The axes of the virtual gamepad. The ordinal is the axis code sent over the input socket
 * ('A' messages, VirtualPad.sendAxis), so the constants keep SDL's gamepad axis order.
 */
enum class PadAxis {
    LEFT_X,
    LEFT_Y,
    RIGHT_X,
    RIGHT_Y,
    LEFT_TRIGGER,
    RIGHT_TRIGGER,
}
