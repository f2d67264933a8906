/*
 * Shows the soft keyboard once, when the window next gains focus and text input is still on.
 */
package app.alveria.ui.screens.game

import android.view.ViewTreeObserver
import app.alveria.core.controller.InputBridge
import com.termux.x11.LorieView
import com.termux.x11.MainActivity

/** Summons the IME once the window has focus (see [InputBridge.onTextInput]). */
class KeyboardFocusListener(
    private val lorie: LorieView,
    private val screen: GameScreen,
    private val activity: MainActivity,
) : ViewTreeObserver.OnWindowFocusChangeListener {
    override fun onWindowFocusChanged(gained: Boolean) {
        if (!gained) return
        // It unregisters before acting, so it runs once per registration.
        lorie.viewTreeObserver.removeOnWindowFocusChangeListener(this)
        if (InputBridge.textInputOn) screen.showKeyboard(activity, true)
    }
}
