/*
 * Handles an editor action from the driver dialog's text field by dropping focus, hiding the soft
 * keyboard and putting the dialog's launcher back into immersive mode.
 */
package app.alveria.ui.controller

import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import app.alveria.ui.kit.immersive
import app.alveria.ui.screens.drivers.DriverDialog

class DriverEditorActionListener(private val dialog: DriverDialog) : TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        view.clearFocus()
        val launcher = dialog.launcher
        val imm = launcher.getSystemService(InputMethodManager::class.java)
        // The service lookup can return null, so the keyboard is hidden only when the manager
        // exists.
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
        launcher.immersive()
        // Returning true consumes the action, so no default handling follows.
        return true
    }
}
