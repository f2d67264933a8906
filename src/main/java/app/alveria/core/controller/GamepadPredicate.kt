package app.alveria.core.controller

import android.view.InputDevice

/** Whether an input device is a game pad. */
val GamepadPredicate = InputDevice::isGamepad
