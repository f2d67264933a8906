package app.alveria.core.controller

import android.content.Context
import android.hardware.input.InputManager
import android.view.InputDevice

/** Whether an input device is a gamepad. */
internal val gamepads: (InputDevice) -> Boolean = InputDevice::isGamepad

/** Whether this device has gamepad buttons or joystick axes. */
fun InputDevice.isGamepad(): Boolean =
    supportsSource(InputDevice.SOURCE_GAMEPAD) || supportsSource(InputDevice.SOURCE_JOYSTICK)

/** Every input device the system knows of. */
fun devices(context: Context): Sequence<InputDevice> {
    val manager = context.getSystemService(InputManager::class.java) ?: return emptySequence()
    return manager.inputDeviceIds.asSequence().mapNotNull { manager.getInputDevice(it) }
}

/** The connected gamepads. */
fun gamepads(context: Context): Sequence<InputDevice> = devices(context).filter(gamepads)

/** Whether the device reports either of two motion axes. */
fun hasEither(device: InputDevice, a: Int, b: Int): Boolean =
    device.getMotionRange(a) != null || device.getMotionRange(b) != null

/** Whether an external, non-virtual alphabetic keyboard (not a gamepad) is connected. */
fun keyboardConnected(context: Context): Boolean = devices(context).any {
    it.isExternal && !it.isVirtual && it.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC && !it.isGamepad()
}
