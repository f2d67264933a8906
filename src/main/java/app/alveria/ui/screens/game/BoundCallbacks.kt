/*
 * Packs many one-argument functions into one class, so that a receiver and a small kind number can
 * be passed wherever a function is expected. invoke switches on kind, casts the receiver and
 * argument to the types that branch needs, and casts the result to R. A caller must pair each kind
 * with the matching receiver and argument types, or the casts throw. Any kind not listed falls to
 * the saves-dialog branch.
 */
package app.alveria.ui.screens.game

import android.os.VibrationEffect
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import app.alveria.core.controller.ButtonMap
import app.alveria.core.controller.DpadDir
import app.alveria.core.controller.Gamepads
import app.alveria.core.controller.InputUse
import app.alveria.core.controller.PadAxis
import app.alveria.core.controller.hasEither
import app.alveria.core.controller.isGamepad
import app.alveria.core.game.CrashFrames
import app.alveria.core.stats.GpuLoad
import app.alveria.core.system.CpuClocks
import app.alveria.ui.controller.Control
import app.alveria.ui.controller.ControllerView
import app.alveria.ui.controller.KeyNames
import app.alveria.ui.controller.PadLayout
import app.alveria.ui.screens.drivers.DriverDetails
import app.alveria.ui.screens.drivers.DriverDialog
import app.alveria.ui.screens.launcher.ButtonsDialog
import app.alveria.ui.screens.launcher.SettingsScreen
import app.alveria.ui.screens.saves.BenchmarkDialog
import app.alveria.ui.screens.saves.SavesDialog
import java.io.File
import org.json.JSONObject

/** A function bound to [receiver]; [kind] picks which one it calls. */
class BoundCallbacks<P, R>(private val receiver: Any?, private val kind: Byte) : (P) -> R {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: P): R = when (kind.toInt()) {
        0 -> (receiver as Gamepads).key(arg as KeyEvent)
        // One line of a memory map: the range, offset and file name of a mapped file
        1 -> (arg as String).let {
            // The split limit of 6 keeps a path that contains spaces whole as the sixth field;
            // lines without a path starting with "/" are skipped.
            val f = it.trim().split(Regex("\\s+"), limit = 6)
            if (f.size < 6 || !f[5].startsWith("/")) null
            else f[0].split('-').takeIf { s -> s.size == 2 }?.let { se ->
                runCatching {
                    // Start, end and offset parse as hex, so "7f00-7f80 r-xp 1000 ...
                    // /lib/libx.so" gives 0x7f00, 0x7f80, 0x1000 and "libx.so"; a bad hex value
                    // yields null.
                    CrashFrames.Region(
                        se[0].toULong(16).toLong(), se[1].toULong(16).toLong(), f[2].toULong(16).toLong(), f[5].substringAfterLast('/')
                    )
                }.getOrNull()
            }
        }

        2, 4, 5, 6 -> (receiver as GpuLoad.Companion).percent(arg as String)
        // A busy and a total count as a percentage
        3 -> (arg as String).let {
            // Words that are not numbers are dropped before the first two numbers are read, so "30
            // 120" gives 25.0. A zero total gives 0, and fewer than two numbers give null.
            val f = it.trim().split(Regex("\\s+")).mapNotNull { s -> s.toLongOrNull() }
            if (f.size < 2) null else if (f[1] > 0) (100f * f[0] / f[1]).coerceIn(0f, 100f) else 0f
        }

        7 -> { (receiver as ControllerView).haptic(arg as VibrationEffect); Unit }

        // A key's label
        8, 9, 10 -> KeyNames.name(arg as Int)
        11 -> (receiver as PadLayout).catalogKeys(arg as String)
        // A control's spot in pixels
        12, 13 -> (receiver as PadLayout).pixels(arg as Control)
        14 -> { (receiver as DriverDetails).showTab(arg as Int); Unit }
        15 -> { (receiver as DriverDialog).view(arg as String); Unit }
        16 -> {
            val e = arg as MotionEvent
            val pads = receiver as Gamepads
            val layout = pads.buttons
            // Only joystick moves are handled; anything else returns false so other handlers get
            // it.
            if (!e.isFromSource(InputDevice.SOURCE_JOYSTICK) or (e.actionMasked != MotionEvent.ACTION_MOVE)) false else run {
                val device = e.device?.takeIf(InputDevice::isGamepad) ?: return@run false
                // Pads with a Z axis report the right stick on Z and RZ
                val dualStick = device.getMotionRange(MotionEvent.AXIS_Z) != null
                // The device that moved last is recorded on the pads before any axis is applied.
                pads.moving = device

                pads.tilt(PadAxis.LEFT_X, e.getAxisValue(MotionEvent.AXIS_X))
                pads.tilt(PadAxis.LEFT_Y, e.getAxisValue(MotionEvent.AXIS_Y))
                pads.tilt(PadAxis.RIGHT_X, e.getAxisValue(if (dualStick) MotionEvent.AXIS_Z else MotionEvent.AXIS_RX))
                pads.tilt(PadAxis.RIGHT_Y, e.getAxisValue(if (dualStick) MotionEvent.AXIS_RZ else MotionEvent.AXIS_RY))

                // The trigger each analog trigger axis is mapped to, if the pad has that axis
                val fusedL = if (hasEither(device, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE))
                    layout.target(KeyEvent.KEYCODE_BUTTON_L2, device.descriptor)?.trigger else null
                val fusedR = if (hasEither(device, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS))
                    layout.target(KeyEvent.KEYCODE_BUTTON_R2, device.descriptor)?.trigger else null
                val triggerL = maxOf(e.getAxisValue(MotionEvent.AXIS_LTRIGGER), e.getAxisValue(MotionEvent.AXIS_BRAKE))
                val triggerR = maxOf(e.getAxisValue(MotionEvent.AXIS_RTRIGGER), e.getAxisValue(MotionEvent.AXIS_GAS))
                for (axis in Gamepads.TRIGGERS) {
                    val v = when {
                        // Each trigger takes the left value if only the left axis maps to it, the
                        // right if only the right does, and the larger of the two if both map to
                        // it. A trigger neither maps to is left untouched.
                        fusedL != axis -> if (fusedR == axis) triggerR else null
                        fusedR == axis -> maxOf(triggerL, triggerR)
                        else -> triggerL
                    }
                    if (v != null) pads.tilt(axis, v)
                }

                // The hat's directions as button presses through the mapping
                val now = DpadDir.state(e.getAxisValue(MotionEvent.AXIS_HAT_X), e.getAxisValue(MotionEvent.AXIS_HAT_Y), 0.5f)
                // The XOR keeps only directions that flipped, so a hat held across moves sends no
                // repeat presses.
                val changed = pads.hat xor now
                pads.hat = now
                for (dir in DpadDir.ALL) {
                    val bit = dir.bit.toInt()
                    if ((changed and bit) == 0) continue
                    val down = (now and bit) != 0
                    if (down) {
                        InputUse.count(InputUse.With.GAMEPAD, device)
                        // The in-use callback fires only on the first press after inUse was false.
                        if (!pads.inUse) { pads.inUse = true; pads.onInUse(true) }
                    }
                    layout.target(dir.keyCode, device.descriptor)?.let { Gamepads.press(it, down) }
                }
                true
            }
        }
        17 -> ButtonMap.name(arg as Int)
        18 -> {
            val event = arg as KeyEvent
            val dialog = receiver as ButtonsDialog
            val launcher = dialog.launcher
            // A closed launcher ends key capture and lets the key through.
            if (!launcher.host.isOpen) { launcher.keyCapture = null; false }
            else {
                val dev = event.device
                // Keys from any device other than the one being set up are not consumed.
                if (dev?.descriptor != dialog.device.descriptor) false
                else if (event.action == KeyEvent.ACTION_UP && event.keyCode == dialog.setKey) {
                    dialog.setKey = 0
                    // Capture ends unless a row still waits for its key
                    if (dialog.waiting == null) launcher.keyCapture = null
                    true
                } else {
                    val kind = dialog.waiting
                    if (kind == null) false
                    else {
                        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount <= 0) {
                            val key = dialog.device.descriptor
                            val code = event.keyCode
                            // The mapping JSON is keyed by device descriptor, then by key code. A
                            // choice equal to the default removes the entry, and a device left
                            // with no entries is removed entirely.
                            dialog.buttons.write(JSONObject(dialog.buttons.moves().toString()).apply {
                                val mine = optJSONObject(key) ?: JSONObject()
                                if (ButtonMap.DEFAULTS[code] == kind) mine.remove(code.toString())
                                else mine.put(code.toString(), kind.name)
                                if (mine.length() == 0) remove(key) else put(key, mine)
                            }.toString())
                            // Remembering the key lets its coming release be consumed by the
                            // branch above.
                            dialog.setKey = event.keyCode; dialog.waiting = null
                            dialog.refresh()
                        }
                        // While a row waits, every key from that device is consumed, including
                        // repeats and releases.
                        true
                    }
                }
            }
        }
        19 -> { (receiver as SettingsScreen).open(arg as Int); Unit }
        20 -> (arg as CpuClocks.Group).let { g ->
            val best = BenchmarkDialog.ghz(g.peakKhz)
            val most = g.allowedKhz
            val cap = g.mostAllowedKhz
            val top = g.topKhz
            // The allowed range is shown only when the limit is above zero and below the top
            // clock; a single value is shown when the cap does not exceed it.
            if (most in 1..<top) {
                "Cores ${g.cores}: up to $best GHz, " +
                    "allowed ${if (cap <= most) BenchmarkDialog.ghz(most) else "${BenchmarkDialog.ghz(most)} to ${BenchmarkDialog.ghz(cap)}"}" +
                    " of ${BenchmarkDialog.ghz(top)}"
            } else {
                "Cores ${g.cores}: up to $best of ${BenchmarkDialog.ghz(top)} GHz"
            }
        }
        else -> { (receiver as SavesDialog).view(arg as File); Unit }
    } as R
}
