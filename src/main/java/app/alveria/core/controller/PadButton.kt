package app.alveria.core.controller

/**
 * The buttons of the virtual gamepad. The ordinal is the button code sent over the input socket
 * ('B' messages, VirtualPad.sendButton), so the constants keep SDL's gamepad button order; GUIDE
 * only holds its slot in that order.
 */
enum class PadButton {
    SOUTH,
    EAST,
    WEST,
    NORTH,
    BACK,
    GUIDE,
    START,
    LEFT_STICK,
    RIGHT_STICK,
    LEFT_SHOULDER,
    RIGHT_SHOULDER,
    DPAD_UP,
    DPAD_DOWN,
    DPAD_LEFT,
    DPAD_RIGHT,
}
