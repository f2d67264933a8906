/*
 * Runs the home screen's button actions, with the action number choosing which one. Actions 0 and
 * 4 both take the first entry from the save list. Action 4 opens a confirmation whose Quit button
 * calls the host's quit, and whose body is HomeSaveSummary section 0 built from that entry.
 */
package app.alveria.ui.screens.launcher

import android.content.Intent
import android.view.View
import app.alveria.core.saves.Saves
import app.alveria.ui.kit.Arrow
import app.alveria.ui.kit.Tone
import app.alveria.ui.kit.button

/** The home screen's button actions, chosen by [action]. */
class HomeScreenActions(private val screen: HomeScreen, private val action: Int) : () -> Unit {

    override fun invoke() {
        val launcher = screen.launcher
        when (action) {
            0 -> {
                val file = Saves.all(screen.paths).firstOrNull()
                // With no saves this action does nothing.
                if (file != null) {
                    launcher.play(file, false)
                }
            }
            1 -> launcher.play(null, false)
            2 -> {
                launcher.settingsOpen = true
                launcher.refresh()
            }
            // Action 3 opens the log screen, and the default branch opens the same screen with the
            // report extra set.
            3 -> launcher.startActivity(Intent(launcher, LogActivity::class.java))
            4 -> {
                val file = Saves.all(screen.paths).firstOrNull()
                val host = launcher.host
                host.show(
                    "Quit Factorio?", 440, "Cancel",
                    arrayOf<View>(button(launcher, "Quit", Tone.GREEN, Arrow.RIGHT) { host.quit() }),
                    content = HomeSaveSummary(screen, file, 0)
                )
            }
            else -> launcher.startActivity(Intent(launcher, LogActivity::class.java).putExtra("report", true))
        }
    }
}
