package app.alveria.ui.controller

import android.os.SystemClock

import app.alveria.core.controller.PadAxis
import app.alveria.core.controller.PadButton
import app.alveria.core.controller.VirtualPad
import app.alveria.core.system.mainHandler

import java.util.ArrayList

import kotlin.math.sign

// Synthetic presses on the virtual pad's GESTURES source: held buttons are released no
// sooner than 50ms after the press, and zoom notches are pulsed out one at a time.
internal class PadPresses {
    val pressedAt = LongArray(PadButton.entries.size)

    // One release per button, retracted when the button is held again.
    val releases = ArrayList<Runnable>().apply {
        for (b in PadButton.entries) add(Runnable { VirtualPad.button(VirtualPad.Source.GESTURES, b, false) })
    }

    // Zoom notches still owed: positive ones press DPAD_UP, negative ones DPAD_DOWN. Each
    // notch holds the right trigger and the button for 50ms, then pauses 40ms.
    var pending = 0
    var notch = PadButton.DPAD_UP
    var zooming = false
    val endNotch = Runnable {
        VirtualPad.button(VirtualPad.Source.GESTURES, notch, false)
        VirtualPad.axis(VirtualPad.Source.GESTURES, PadAxis.RIGHT_TRIGGER, 0)
        mainHandler.postDelayed(nextNotch, 40)
    }
    val nextNotch = Runnable(::nextZoom)

    fun nextZoom() {
        // Once no notches are owed, the chain stops and zooming reads false.
        zooming = pending != 0
        if (!zooming)
            return
        notch = if (pending > 0) PadButton.DPAD_UP else PadButton.DPAD_DOWN
        // This moves pending one step toward zero in either direction.
        pending -= pending.sign
        // 32767 is the largest signed 16-bit value.
        VirtualPad.axis(VirtualPad.Source.GESTURES, PadAxis.RIGHT_TRIGGER, 32767)
        VirtualPad.button(VirtualPad.Source.GESTURES, notch, true)
        mainHandler.postDelayed(endNotch, 50)
    }

    fun hold(button: PadButton) {
        // This drops a release still queued from an earlier press, so it cannot cut this new hold
        // short.
        mainHandler.removeCallbacks(releases[button.ordinal])
        VirtualPad.button(VirtualPad.Source.GESTURES, button, true)
        pressedAt[button.ordinal] = SystemClock.uptimeMillis()
    }

    // Releases the button, but no sooner than 50ms after it was held.
    fun release(button: PadButton) {
        // Held at 1000 and released at 1020, the release posts at 1050. Released at 1080, it fires
        // at once.
        mainHandler.postAtTime(releases[button.ordinal], maxOf(pressedAt[button.ordinal] + 50, SystemClock.uptimeMillis()))
    }
}
