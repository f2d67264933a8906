/*
 * Merges the virtual gamepad's input from several sources. Each source writes its own row in held
 * and pushed, and the merged state goes over InputBridge only when it differs from what was last
 * sent. A button is down while any source holds it, and an axis takes the largest push. release,
 * axis and button hold this object's lock while they update and send.
 */
package app.alveria.core.controller

import java.util.Arrays

object VirtualPad {
    /** Where input comes from; the ordinal indexes [held] and [pushed]. */
    enum class Source { SCREEN, GESTURES, GAMEPAD, DEBUG }

    @JvmField
    val SOURCES = Source.entries.size
    /**
     * The last button state sent. It starts all false, so a released button is never sent before
     * it is first pressed.
     */
    @JvmField
    val sentButtons = BooleanArray(PadButton.entries.size)
    @JvmField
    val held = Array(SOURCES) { BooleanArray(PadButton.entries.size) }
    @JvmField
    val pushed = Array(SOURCES) { IntArray(PadAxis.entries.size) }
    /**
     * The last merged axis value sent, kept before the trigger rescaling.
     */
    @JvmField
    val sentAxes = IntArray(PadAxis.entries.size)

    /**
     * Only this source's row is cleared. Everything is then re-sent, so a button or axis that only
     * this source held goes back to released or 0, while the others send nothing because nothing
     * changed.
     */
    @Synchronized
    fun release(source: Source) {
        val sourceButtons = held[source.ordinal]
        Arrays.fill(sourceButtons, 0, sourceButtons.size, false)
        val sourceAxes = pushed[source.ordinal]
        Arrays.fill(sourceAxes, 0, sourceAxes.size, 0)
        for (button in sentButtons.indices) {
            sendButton(button)
        }
        for (axis in sentAxes.indices) {
            sendAxis(axis)
        }
    }

    @JvmStatic
    fun sendAxis(i: Int) {
        // The strongest push over all sources wins.
        var value = 0
        for (sourceAxes in pushed) {
            // Because the test is strict, the earlier source wins a tie. For example, pushes of
            // -20000 and 15000 send -20000.
            if (Math.abs(sourceAxes[i]) > Math.abs(value)) {
                value = sourceAxes[i]
            }
        }
        val sent = sentAxes
        if (value == sent[i]) {
            return
        }
        sent[i] = value
        val padAxis = PadAxis.entries[i]
        val ordinal = padAxis.ordinal
        // Triggers map 0..32767 onto the full signed range: 0 gives -32768, 16384 gives 0, and
        // 32767 gives 32766. A negative push counts as 0.
        value = if (padAxis == PadAxis.LEFT_TRIGGER || padAxis == PadAxis.RIGHT_TRIGGER) {
            (value.coerceIn(0, 32767) shl 1) - 32768
        } else {
            value.coerceIn(-32768, 32767)
        }
        InputBridge.INSTANCE.send('A', ordinal, value)
    }

    @JvmStatic
    fun sendButton(i: Int) {
        var z = false
        for (sourceButtons in held) {
            z = z || sourceButtons[i]
        }
        val sent = sentButtons
        if (z == sent[i]) {
            return
        }
        sent[i] = z
        val padButton = PadButton.entries[i]
        val ordinal = padButton.ordinal
        InputBridge.INSTANCE.send('B', ordinal, if (z) 1 else 0)
    }

    @Synchronized
    fun axis(source: Source, padAxis: PadAxis, value: Int) {
        pushed[source.ordinal][padAxis.ordinal] = value
        sendAxis(padAxis.ordinal)
    }

    @Synchronized
    fun button(source: Source, padButton: PadButton, z: Boolean) {
        held[source.ordinal][padButton.ordinal] = z
        sendButton(padButton.ordinal)
    }

    /**
     * Compares two DpadDir bit masks and presses or releases only the directions that changed. It
     * returns whether any direction became pressed. Going from 1 (up) to 5 (up and left) presses
     * left and returns true; going from 5 back to 1 releases left and returns false.
     */
    fun dpad(source: Source, previous: Int, current: Int): Boolean {
        val changed = previous xor current
        for (dpadDir in DpadDir.ALL) {
            val bit = dpadDir.bit.toInt()
            if ((changed and bit) != 0) {
                button(source, dpadDir.button, (current and bit) != 0)
            }
        }
        return (current and changed) != 0
    }
}
