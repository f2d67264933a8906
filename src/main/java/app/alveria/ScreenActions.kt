/*
 * Packs many no-argument actions into one class, selected by kind, with the receiver cast to the
 * type that kind expects. A wrong receiver for a kind fails with a ClassCastException. Kinds 0 and
 * 9 return a Boolean so they can serve as back-press handlers.
 */
package app.alveria

import android.content.Intent
import androidx.activity.OnBackPressedDispatcher
import app.alveria.core.controller.Input
import app.alveria.core.controller.InputBridge
import app.alveria.core.game.Session
import app.alveria.core.system.Settings
import app.alveria.core.system.mainHandler
import app.alveria.ui.controller.ControllerView
import app.alveria.ui.kit.dismissOpen
import app.alveria.ui.kit.say
import app.alveria.ui.screens.drivers.DriverDialog
import app.alveria.ui.screens.game.GameScreen
import app.alveria.ui.screens.game.GameScreens
import app.alveria.ui.screens.launcher.ButtonsDialog
import app.alveria.ui.screens.launcher.LogActivity
import app.alveria.ui.screens.launcher.SettingsScreen
import app.alveria.ui.screens.layout.LayoutActivity
import com.termux.x11.MainActivity

/**
 * Actions bound to a receiver, chosen by kind. The back-press kinds (0 and 9)
 * return whether the press was handled; the rest return [Unit].
 */
class ScreenActions(
    private val receiver: Any,
    private val kind: Byte,
) : () -> Any {
    override fun invoke(): Any {
        when (kind.toInt()) {
            0 -> {
                val activity = receiver as LauncherActivity
                val host = activity.host
                // A back press counts as handled unless every check below finds nothing to close.
                var handled = true
                // An open dismissable view closes first, and only when there is none do the host,
                // settings, import and loading checks run.
                if (!dismissOpen()) {
                    if (host.isOpen) {
                        host.close()
                    } else if (activity.settingsOpen) {
                        activity.settingsOpen = false
                        activity.refresh()
                    } else if (!activity.importingNow && !activity.loading) {
                        // Nothing is open, settings are closed, and nothing is importing or
                        // loading, so false lets the press go on to the caller.
                        handled = false
                    }
                }
                return handled
            }
            1, 2 -> {
                // The dispatcher's own refresh is not public, so it is reached by name.
                OnBackPressedDispatcher::class.java.getDeclaredMethod("updateEnabledCallbacks")
                    .apply { isAccessible = true }
                    .invoke(receiver as OnBackPressedDispatcher)
                return Unit
            }
            3 -> {
                (receiver as ControllerView).invalidate()
                return Unit
            }
            4 -> {
                val dialog = receiver as DriverDialog
                // The flag is flipped on a Settings object built from the dialog's launcher. The
                // list is then rebuilt so that it reflects the new value, and the status text
                // reports the value.
                val settings = Settings(dialog.launcher)
                settings.testDrivers = !settings.testDrivers
                dialog.listDrivers()
                say(dialog.status,
                    if (settings.testDrivers) "Test drivers shown." else "Test drivers hidden.", false)
                return Unit
            }
            5 -> {
                (receiver as ControllerView).panels?.close()
                return Unit
            }
            6 -> {
                val screen = receiver as GameScreen
                // Removing the callback before posting it keeps at most one keyboardBack pending,
                // and it runs 300 ms after the latest call.
                if (InputBridge.textInputOn) {
                    mainHandler.removeCallbacks(screen.keyboardBack)
                    mainHandler.postDelayed(screen.keyboardBack, 300L)
                }
                return Unit
            }
            7 -> {
                val dialog = receiver as ButtonsDialog
                // Clears the pending key wait, the chosen key and the launcher's key capture
                // together, so no capture stays active.
                dialog.waiting = null
                dialog.setKey = 0
                dialog.launcher.keyCapture = null
                return Unit
            }
            8 -> {
                val activity = receiver as LauncherActivity
                activity.startActivity(Intent(activity, MainActivity::class.java))
                return Unit
            }
            9 -> {
                val log = receiver as LogActivity
                // Returns false when the log's host has nothing open, and returns true after
                // closing it.
                if (!log.host.isOpen) {
                    return false
                }
                log.host.close()
                return true
            }
            10 -> {
                (receiver as LogActivity).finish()
                return Unit
            }
            11 -> {
                (receiver as LogActivity).report()
                return Unit
            }
            12 -> {
                // With a RUNNING game, KEYS input and MOUSE_AND_KEYS controls, both sides of the
                // comparison are true, so the else branch asks for the editor and opens
                // MainActivity. When no game is running or paused, LayoutActivity opens.
                val activity = receiver as LauncherActivity
                // A running game whose input matches the chosen controls is edited in place.
                if (Session.state != Session.State.RUNNING && Session.state != Session.State.PAUSED
                    || (Session.input == Input.KEYS)
                    != (activity.settings.controls == Settings.ScreenControls.MOUSE_AND_KEYS)) {
                    activity.startActivity(Intent(activity, LayoutActivity::class.java))
                } else {
                    // Settings are closed here so that the launcher does not show them on return.
                    GameScreens.editorRequested = true
                    activity.settingsOpen = false
                    activity.startActivity(Intent(activity, MainActivity::class.java))
                }
                return Unit
            }
            // Kinds 13 and 15 do the same thing: they open the game picker with an empty type list
            // and false.
            13, 15 -> {
                (receiver as LauncherActivity).gamePicker
                    .launch(LauncherActivity.openDocument(emptyList(), false))
                return Unit
            }
            14 -> {
                (receiver as SettingsScreen).showOverlay()
                return Unit
            }
            else -> {
                (receiver as LayoutActivity).finish()
                return Unit
            }
        }
    }
}
