package app.alveria.core.controller

import android.view.InputDevice

/** Whether an input device is a gamepad. */
internal val gamepads: (InputDevice) -> Boolean = ::isGamepad
