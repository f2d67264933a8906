package app.alveria.core.game

import app.alveria.core.controller.PadButton
import app.alveria.core.controller.VirtualPad

// Lets go of a pulsed button: mode 0 for the debug source, anything else for gestures.
internal class ButtonRelease(private val button: PadButton, private val mode: Byte) : Runnable {
    override fun run() {
        // Only 0 releases through DEBUG. Every other value releases through GESTURES.
        when (mode) {
            0.toByte() -> VirtualPad.button(VirtualPad.Source.DEBUG, button, false)
            else -> VirtualPad.button(VirtualPad.Source.GESTURES, button, false)
        }
    }
}
