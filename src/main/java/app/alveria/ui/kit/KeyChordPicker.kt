/*
 * Builds a key chord from a pick panel one code at a time: modifier codes toggle entries in the
 * shared set, and the first other code ends the pick.
 */
package app.alveria.ui.kit

import android.widget.TextView
import app.alveria.ui.controller.KeyNames
import app.alveria.ui.controller.KeyPanels

// Key-pick handler: a modifier flips its latch and refreshes the panel; anything else IS the main
// key, which closes the panel and reports the key together with the latched modifiers.
class KeyChordPicker(private val set: LinkedHashSet<Int>, private val panels: KeyPanels, private val onKey: (IntArray) -> Unit,
                   private val label: TextView, private val keycode: FButton) : (Int) -> Unit {
    override fun invoke(code: Int) {
        if (code in KeyNames.MODIFIERS) {
            // remove() returns false when the code is absent, so this one line toggles: picking
            // the same modifier twice leaves it unlatched.
            if (!set.remove(code)) set.add(code)
            KeyPanels.`pickKey$update`(label, set, keycode)
            return
        }
        panels.host.close()
        // Reported order: main key first, then the latched modifiers in MODIFIERS order.
        val held = mutableListOf(code)
        KeyNames.MODIFIERS.forEach { if (it in set && it != code) held += it }
        onKey(held.toIntArray())
    }
}
