package app.alveria.core.controller

import android.content.Context
import android.view.KeyEvent
import app.alveria.core.system.Settings
import org.json.JSONObject

/**
 * Physical button → Pad target, stored per controller id as a JSON object of
 * keycode → target name.
 */
class ButtonMap(context: Context) {
    private val settings = Settings(context)

    /**
     * Starts null so the first call always parses whatever text is stored. After that,
     * parsing happens again only when the stored text differs.
     */
    private var raw: String? = null
    /**
     * Shape is controller id → { keycode as a decimal string → PadTarget name }, e.g. {"pad1":
     * {"96": "B"}}. Callers receive this same instance until the text changes.
     */
    private var moves = JSONObject()

    /** The stored moves, re-parsed only when the stored text changed; unparsable text gives an empty object. */
    fun moves(): JSONObject {
        val json = settings.controllerButtons
        if (json != raw) {
            // Recorded before parsing, so unparsable text yields the empty object and is not
            // parsed again on each call until the stored text changes.
            raw = json
            moves = runCatching { JSONObject(json) }.getOrDefault(JSONObject())
        }
        return moves
    }

    /** This controller's moved button for `keycode`, or null when none is set. */
    fun moved(id: String, keycode: Int): PadTarget? =
        moves().optJSONObject(id)?.optString("$keycode")?.let { name ->
            PadTarget.entries.find { it.name == name }
        }

    /** The target `keycode` of this controller (its descriptor) stands for: its moved one, or the default. */
    fun target(keycode: Int, id: String): PadTarget? = moved(id, keycode) ?: DEFAULTS[keycode]

    /** Stores the moves as JSON text (see [moves]). */
    fun write(json: String) {
        settings.controllerButtons = json
    }

    companion object {
        /** Default keycode → pad target. */
        val DEFAULTS = mapOf(
            KeyEvent.KEYCODE_BUTTON_A to PadTarget.A,
            KeyEvent.KEYCODE_BUTTON_B to PadTarget.B,
            KeyEvent.KEYCODE_BUTTON_X to PadTarget.X,
            KeyEvent.KEYCODE_BUTTON_Y to PadTarget.Y,
            KeyEvent.KEYCODE_BUTTON_L1 to PadTarget.LB,
            KeyEvent.KEYCODE_BUTTON_R1 to PadTarget.RB,
            KeyEvent.KEYCODE_BUTTON_L2 to PadTarget.LT,
            KeyEvent.KEYCODE_BUTTON_R2 to PadTarget.RT,
            KeyEvent.KEYCODE_BUTTON_THUMBL to PadTarget.L3,
            KeyEvent.KEYCODE_BUTTON_THUMBR to PadTarget.R3,
            KeyEvent.KEYCODE_BUTTON_SELECT to PadTarget.SELECT,
            KeyEvent.KEYCODE_BUTTON_START to PadTarget.START,
            KeyEvent.KEYCODE_DPAD_UP to PadTarget.UP,
            KeyEvent.KEYCODE_DPAD_DOWN to PadTarget.DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to PadTarget.LEFT,
            KeyEvent.KEYCODE_DPAD_RIGHT to PadTarget.RIGHT,
            KeyEvent.KEYCODE_BUTTON_MODE to PadTarget.HOME,
        )

        /** Display names for keycodes. */
        val NAMES = mapOf(
            KeyEvent.KEYCODE_BUTTON_L1 to "L1",
            KeyEvent.KEYCODE_BUTTON_R1 to "R1",
            KeyEvent.KEYCODE_BUTTON_L2 to "L2",
            KeyEvent.KEYCODE_BUTTON_R2 to "R2",
            KeyEvent.KEYCODE_BUTTON_THUMBL to "L stick",
            KeyEvent.KEYCODE_BUTTON_THUMBR to "R stick",
            KeyEvent.KEYCODE_BUTTON_SELECT to "Select",
            KeyEvent.KEYCODE_BUTTON_START to "Start",
            KeyEvent.KEYCODE_BUTTON_MODE to "Home",
            KeyEvent.KEYCODE_DPAD_UP to "Up",
            KeyEvent.KEYCODE_DPAD_DOWN to "Down",
            KeyEvent.KEYCODE_DPAD_LEFT to "Left",
            KeyEvent.KEYCODE_DPAD_RIGHT to "Right",
        )

        /**
         * A button's display name. Names from [NAMES] come first; A to Z map onto six letters, and
         * numbered buttons count from 1.
         */
        fun name(code: Int): String = NAMES[code] ?: when (code) {
            in KeyEvent.KEYCODE_BUTTON_A..KeyEvent.KEYCODE_BUTTON_Z ->
                "ABCXYZ"[code - KeyEvent.KEYCODE_BUTTON_A].toString()
            in KeyEvent.KEYCODE_BUTTON_1..KeyEvent.KEYCODE_BUTTON_16 ->
                "Button ${code - KeyEvent.KEYCODE_BUTTON_1 + 1}"
            else -> KeyEvent.keyCodeToString(code).removePrefix("KEYCODE_").lowercase()
                .replace('_', ' ').replaceFirstChar { it.uppercase() }
        }
    }
}
