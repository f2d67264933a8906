/*
 * Adds the wrapped EditText to the LinearLayout it is given, whatever value the kind byte holds.
 */
package app.alveria.ui.controller

import android.widget.EditText
import android.widget.LinearLayout
import app.alveria.ui.kit.add

class AddTextItem(private val text: EditText, private val kind: Byte) : (LinearLayout) -> Unit {
    override fun invoke(layout: LinearLayout) { when(kind.toInt()){1->{
        layout.add(text)
    }else->{
        layout.add(text)
    }}}
}
