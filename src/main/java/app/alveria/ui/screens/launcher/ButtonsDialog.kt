/*
 * Works out, for one input device, which key codes trigger each pad target, and writes them onto
 * the buttons in cells. refresh walks cells and gives the target in waiting an orange prompt.
 * Every other target gets its default key codes that were not moved and that the device reports,
 * then the key codes moved onto it. Moves are looked up by the device's descriptor, so they apply
 * to this device only.
 */
package app.alveria.ui.screens.launcher

import android.view.InputDevice
import android.view.KeyEvent
import android.widget.LinearLayout

import app.alveria.LauncherActivity
import app.alveria.core.controller.ButtonMap
import app.alveria.core.controller.PadTarget
import app.alveria.ui.kit.FButton
import app.alveria.ui.kit.Tone
import app.alveria.ui.screens.game.BoundCallbacks
import org.json.JSONObject

/** Shows which buttons of [device] trigger each pad target. */
class ButtonsDialog(
    val launcher: LauncherActivity,
    val device: InputDevice,
) {
    val buttons = ButtonMap(launcher)
    /** The buttons on screen, by the pad target they show. */
    val cells = HashMap<PadTarget, FButton>()
    /** The pad target waiting for a button press. */
    var waiting: PadTarget? = null
    /** The key of [device] held down since it was picked; the capture ends when it comes up. */
    var setKey = 0

    /** The dialog's body: a grid of the pad targets, each showing its buttons. */
    fun build(layout: LinearLayout) {
        ButtonsDialogLayout(this, 0)(layout)
    }

    /**
     * Waits for the next button of [device]: it moves onto [target] when pressed, and the capture
     * ends when it is let go. Keys of other devices pass through.
     */
    fun pick(target: PadTarget) {
        waiting = target
        refresh()
        launcher.keyCapture = BoundCallbacks<KeyEvent, Boolean>(this, 18)
    }

    /** Forgets this device's moves, so its buttons do what they do by default. */
    fun reset() {
        waiting = null
        // Key capture is released only when setKey is 0.
        if (setKey == 0) launcher.keyCapture = null
        val map = JSONObject(buttons.moves().toString()).apply { remove(device.descriptor) }
        buttons.write(map.toString())
        refresh()
    }

    /** Ends any wait for a button, when the dialog closes. */
    fun stopCapture() {
        waiting = null
        setKey = 0
        launcher.keyCapture = null
    }

    fun refresh() {
        for (set in cells) {
            // The waiting target keeps the prompt until waiting changes and refresh runs again.
            if (set.key == waiting) {
                set.value.text = "Press one"
                set.value.tone = Tone.ORANGE
                continue
            }
            // The default buttons for this target that weren't moved and that the device
            // has, then the buttons moved onto this target, sorted.
            val did = device.descriptor
            val fromDefaults = ButtonMap.DEFAULTS.filter {
                val move = it.value
                val keycode = it.key

                // hasKeys returns one Boolean per key code passed, so [0] answers for this
                // keycode; a default moved for this device is dropped here and listed under its
                // new target instead.
                move == set.key && buttons.moved(did, keycode) == null &&
                    device.hasKeys(keycode)[0]
            }.keys
            val moves = buttons.moves().optJSONObject(did)
            // Keys of the moves object are strings; non-numeric ones are skipped, and a device
            // with no entry gives an empty sequence.
            val moved = (moves?.keys()?.asSequence() ?: emptySequence())
                .mapNotNull { key -> key.toIntOrNull() }
                .filter { buttons.moved(did, it) == set.key }

            // Defaults keep the order DEFAULTS iterates in, while moved codes are sorted: defaults
            // 96 plus moves 100 and 99 give 96, 99, 100 before naming, and no codes at all reads
            // None.
            set.value.text = (fromDefaults.toList() + moved.sorted())
                .joinToString(", ", transform = ButtonMap.Companion::name).ifEmpty { "None" }
            set.value.tone = Tone.GREY
        }
    }
}
