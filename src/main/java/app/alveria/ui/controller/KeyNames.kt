/*
 * Maps Android key codes and three negative mouse-button codes to display names, and lays out an
 * on-screen keyboard from those codes. The keyboard rows store only codes and widths, so drawing
 * code must get each cap's text from name, SHORT or sign. The names map is built first because
 * light filters its keys; the fn and keys helpers turn ranges and strings into codes by counting
 * from KEYCODE_F1, KEYCODE_0 or KEYCODE_A. label and sign describe a chosen key combination, with
 * modifiers put in a fixed order.
 */
package app.alveria.ui.controller

import android.view.KeyEvent

/**
 * Human key names for Android KeyEvent codes, plus an on-screen keyboard layout.
 *
 * Mouse buttons use negative codes: -1 left, -2 middle, -3 right.
 */
object KeyNames {

    /**
     * The order here sets the order of modifiers in label's output, and membership here decides
     * which keys label moves to the front.
     */
    val MODIFIERS = intArrayOf(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_ALT_LEFT)

    val names: Map<Int, String> = buildMap {
        // Relies on KEYCODE_A through KEYCODE_Z being consecutive, so i = 2 maps KEYCODE_A + 2 to
        // "C".
        for (i in 0..25) put(KeyEvent.KEYCODE_A + i, ('A' + i).toString())
        for (i in 0..9) put(KeyEvent.KEYCODE_0 + i, i.toString())
        // For i = 1 this gives KEYCODE_F1 itself, so F1 to F12 need twelve consecutive codes
        // starting there.
        for (i in 1..12) put(KeyEvent.KEYCODE_F1 - 1 + i, "F$i")
        // Added after the loops, so any code repeated here would replace the generated name.
        putAll(mapOf(
            KeyEvent.KEYCODE_ESCAPE to "Esc",
            KeyEvent.KEYCODE_TAB to "Tab",
            KeyEvent.KEYCODE_SPACE to "Space",
            KeyEvent.KEYCODE_ENTER to "Enter",
            KeyEvent.KEYCODE_DEL to "Backspace",
            KeyEvent.KEYCODE_FORWARD_DEL to "Delete",
            KeyEvent.KEYCODE_INSERT to "Insert",
            KeyEvent.KEYCODE_MOVE_HOME to "Home",
            KeyEvent.KEYCODE_MOVE_END to "End",
            KeyEvent.KEYCODE_PAGE_UP to "PgUp",
            KeyEvent.KEYCODE_PAGE_DOWN to "PgDn",
            KeyEvent.KEYCODE_DPAD_UP to "Up",
            KeyEvent.KEYCODE_DPAD_DOWN to "Down",
            KeyEvent.KEYCODE_DPAD_LEFT to "Left",
            KeyEvent.KEYCODE_DPAD_RIGHT to "Right",
            KeyEvent.KEYCODE_GRAVE to "`",
            KeyEvent.KEYCODE_MINUS to "-",
            KeyEvent.KEYCODE_EQUALS to "=",
            KeyEvent.KEYCODE_LEFT_BRACKET to "[",
            KeyEvent.KEYCODE_RIGHT_BRACKET to "]",
            KeyEvent.KEYCODE_BACKSLASH to "\\",
            KeyEvent.KEYCODE_SEMICOLON to ";",
            KeyEvent.KEYCODE_APOSTROPHE to "'",
            KeyEvent.KEYCODE_COMMA to ",",
            KeyEvent.KEYCODE_PERIOD to ".",
            KeyEvent.KEYCODE_SLASH to "/",
            KeyEvent.KEYCODE_CAPS_LOCK to "Caps",
            KeyEvent.KEYCODE_SHIFT_LEFT to "Shift",
            KeyEvent.KEYCODE_CTRL_LEFT to "Ctrl",
            KeyEvent.KEYCODE_ALT_LEFT to "Alt",
            -1 to "Left click",
            -2 to "Middle click",
            -3 to "Right click",
        ))
    }

    /** Letters, digits, keys named by a single character, and Space. */
    val light: Set<Int> = names.keys.filter {
        // Letters and digits already have one-character names, so the length test alone also
        // admits them; F-keys ("F1") and the mouse names fail every test.
        it in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z ||
            it in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 ||
            names.getValue(it).length == 1 || it == KeyEvent.KEYCODE_SPACE
    }.toSet()

    /**
     * On-screen keyboard rows: a function-key row, then the main block. Each key is
     * [code, width in key units]; code 0 is an empty gap.
     */
    val KEYBOARD: List<List<Pair<Int, Float>>> = run {
        // Widths add up to 18.5 units (1 + 1 + 4 + 0.5 + 4 + 0.5 + 4 + 3.5), the same as the
        // number, top letter and bottom rows.
        val functionRows = listOf(KeyEvent.KEYCODE_ESCAPE to 1f, 0 to 1f) +
            fn(1..4) + listOf(0 to 0.5f) +
            fn(5..8) + listOf(0 to 0.5f) + fn(9..12) +
            listOf(0 to 3.5f)
        // The gap of 1.5 after Backspace separates the main block from the Home and PgUp column.
        val numberRow = listOf(KeyEvent.KEYCODE_GRAVE to 1f) + keys("1234567890") +
            listOf(
                KeyEvent.KEYCODE_MINUS to 1f, KeyEvent.KEYCODE_EQUALS to 1f, KeyEvent.KEYCODE_DEL to 2f, 0 to 1.5f,
                KeyEvent.KEYCODE_MOVE_HOME to 1f, KeyEvent.KEYCODE_PAGE_UP to 1f,
            )
        val topLetterRow = listOf(KeyEvent.KEYCODE_TAB to 1.5f) + keys("QWERTYUIOP") +
            listOf(
                KeyEvent.KEYCODE_LEFT_BRACKET to 1f, KeyEvent.KEYCODE_RIGHT_BRACKET to 1f,
                KeyEvent.KEYCODE_BACKSLASH to 1.5f, 0 to 0.5f,
                KeyEvent.KEYCODE_FORWARD_DEL to 1f, KeyEvent.KEYCODE_MOVE_END to 1f, KeyEvent.KEYCODE_PAGE_DOWN to 1f,
            )
        // This row totals 15 units and the next one 17.5, so they end before the right edge of the
        // 18.5-unit rows.
        val homeLetterRow = listOf(KeyEvent.KEYCODE_CAPS_LOCK to 1.75f) + keys("ASDFGHJKL") +
            listOf(KeyEvent.KEYCODE_SEMICOLON to 1f, KeyEvent.KEYCODE_APOSTROPHE to 1f, KeyEvent.KEYCODE_ENTER to 2.25f)
        val bottomLetterRow = listOf(KeyEvent.KEYCODE_SHIFT_LEFT to 2.25f) + keys("ZXCVBNM") +
            listOf(
                KeyEvent.KEYCODE_COMMA to 1f, KeyEvent.KEYCODE_PERIOD to 1f, KeyEvent.KEYCODE_SLASH to 1f, 0 to 4.25f,
                KeyEvent.KEYCODE_DPAD_UP to 1f,
            )
        // The three one-unit keys with codes -1 to -3 are the mouse buttons, set between gaps of
        // 1.25 and 2.5 units.
        val bottomRow = listOf(
            KeyEvent.KEYCODE_CTRL_LEFT to 1.25f, KeyEvent.KEYCODE_ALT_LEFT to 1.25f, KeyEvent.KEYCODE_SPACE to 6.25f,
            0 to 1.25f,
            -1 to 1f, -2 to 1f, -3 to 1f,
            0 to 2.5f, KeyEvent.KEYCODE_DPAD_LEFT to 1f, KeyEvent.KEYCODE_DPAD_DOWN to 1f, KeyEvent.KEYCODE_DPAD_RIGHT to 1f,
        )
        // Row order is the top-to-bottom order on screen.
        listOf(functionRows, numberRow, topLetterRow, homeLetterRow, bottomLetterRow, bottomRow)
    }

    /** Shorter forms of names too long for a key cap. */
    val SHORT = mapOf("Backspace" to "Bksp", "Delete" to "Del")

    /** Function keys F[n] for each n in [range], one unit wide. */
    fun fn(range: IntRange): List<Pair<Int, Float>> =
        range.map { KeyEvent.KEYCODE_F1 - 1 + it to 1f }

    /** One-unit keys for the digits and capital letters in [letters]. */
    fun keys(letters: String): List<Pair<Int, Float>> = letters.indices.map {
        (if (letters[it].isDigit()) KeyEvent.KEYCODE_0 + (letters[it] - '0')
        else KeyEvent.KEYCODE_A + (letters[it] - 'A')) to 1f
    }

    /**
     * Any code missing from names, including 0 gaps, is shown as "?".
     */
    fun name(code: Int): String = names[code] ?: "?"

    /** The icon for a single arrow or mouse key, or null for a plain-text key. */
    fun sign(keys: IntArray): KeyIcon? = when (keys.singleOrNull()) {
        // singleOrNull yields null for an empty array or one with more than one code, so only a
        // single arrow or mouse code gets an icon.
        KeyEvent.KEYCODE_DPAD_UP -> KeyIcon.UP
        KeyEvent.KEYCODE_DPAD_DOWN -> KeyIcon.DOWN
        KeyEvent.KEYCODE_DPAD_LEFT -> KeyIcon.LEFT
        KeyEvent.KEYCODE_DPAD_RIGHT -> KeyIcon.RIGHT
        -1 -> KeyIcon.MOUSE_LEFT
        -2 -> KeyIcon.MOUSE_MIDDLE
        -3 -> KeyIcon.MOUSE_RIGHT
        else -> null
    }

    /** Key names joined with "+", modifiers first in Ctrl, Shift, Alt order. */
    fun label(keys: IntArray): String =
        (MODIFIERS.filter { it in keys } + keys.filterNot { it in MODIFIERS })
            .joinToString("+") { name(it) }
}
