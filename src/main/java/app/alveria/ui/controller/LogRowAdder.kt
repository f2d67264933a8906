/*
 * Appends the given header field to a LinearLayout passed in as an untyped callback argument.
 */
package app.alveria.ui.controller

import android.widget.EditText
import android.widget.LinearLayout
import app.alveria.ui.kit.add

class LogRowAdder(private val header: EditText) : (Any?) -> Unit {
    override fun invoke(layout: Any?) {
        (layout as LinearLayout).add(header)
    }
}
