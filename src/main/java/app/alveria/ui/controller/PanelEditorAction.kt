/*
 * Handles the editor action of a text field. Kind 0 closes the host of a KeyPanels target. Any
 * other kind treats the target as a DriverDialog, clears focus, hides the keyboard and restores
 * immersive mode. Both paths report the action as handled.
 */
package app.alveria.ui.controller

import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import app.alveria.ui.kit.immersive
import app.alveria.ui.screens.drivers.DriverDialog

class PanelEditorAction(private val target: Any, private val kind: Byte) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {return when(kind.toInt()){0->{ (target as KeyPanels).host.close(); true
    }else->{val me = target as DriverDialog
        // Hides the soft keyboard and goes back to full screen.
        v.clearFocus(); me.launcher.getSystemService(InputMethodManager::class.java)!!.hideSoftInputFromWindow(v.windowToken, 0); me.launcher.immersive(); true
    }}}
}
