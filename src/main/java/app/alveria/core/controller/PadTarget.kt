package app.alveria.core.controller

import android.view.KeyEvent

/**
 * What a physical controller button can be mapped to (ButtonMap): a pad button, a trigger pulled
 * fully, or HOME, which Gamepads handles itself. [title] labels the target in the buttons dialog,
 * and [launcherKey] is the key the launcher gets for it (0: none): A clicks, B goes back.
 */
enum class PadTarget(
    val title: String,
    @JvmField val button: PadButton?,
    @JvmField val trigger: PadAxis?,
    val launcherKey: Int,
) {
    A("A", PadButton.SOUTH, null, KeyEvent.KEYCODE_DPAD_CENTER),
    B("B", PadButton.EAST, null, KeyEvent.KEYCODE_BACK),
    X("X", PadButton.WEST, null, KeyEvent.KEYCODE_BUTTON_X),
    Y("Y", PadButton.NORTH, null, KeyEvent.KEYCODE_BUTTON_Y),
    LB("LB", PadButton.LEFT_SHOULDER, null, KeyEvent.KEYCODE_BUTTON_L1),
    RB("RB", PadButton.RIGHT_SHOULDER, null, KeyEvent.KEYCODE_BUTTON_R1),
    LT("LT", null, PadAxis.LEFT_TRIGGER, 0),
    RT("RT", null, PadAxis.RIGHT_TRIGGER, 0),
    L3("L3", PadButton.LEFT_STICK, null, 0),
    R3("R3", PadButton.RIGHT_STICK, null, 0),
    SELECT("Select", PadButton.BACK, null, KeyEvent.KEYCODE_BUTTON_SELECT),
    START("Start", PadButton.START, null, KeyEvent.KEYCODE_BUTTON_START),
    UP("Up", PadButton.DPAD_UP, null, KeyEvent.KEYCODE_DPAD_UP),
    DOWN("Down", PadButton.DPAD_DOWN, null, KeyEvent.KEYCODE_DPAD_DOWN),
    LEFT("Left", PadButton.DPAD_LEFT, null, KeyEvent.KEYCODE_DPAD_LEFT),
    RIGHT("Right", PadButton.DPAD_RIGHT, null, KeyEvent.KEYCODE_DPAD_RIGHT),
    HOME("Home", null, null, 0),
}
