/*
 * Choice builds a row of fixed-width buttons in item order. Setting selected to an index turns
 * that button orange and the others grey, and -1 or an out-of-range value leaves all of them grey.
 * A tap only calls onSelect with the index and never changes selected itself.
 */
package app.alveria.ui.kit

import android.content.Context
import android.widget.LinearLayout

/** A row of buttons of which one is selected. */
class Choice(
    context: Context,
    items: List<String>,
    width: Int,
    onSelect: (Int) -> Unit,
) : LinearLayout(context) {

    var selected: Int = -1
        set(value) {
            field = value
            for ((i, button) in buttons.withIndex()) {
                button.setTone(if (i == value) Tone.ORANGE else Tone.GREY)
            }
        }
    val buttons = items.mapIndexed { i, label ->
        button(context, label, size = 15f, onClick = { onSelect(i) })
            .also { add(it, width = width, height = 34, left = if (i > 0) 2 else 0) }
    }
}
