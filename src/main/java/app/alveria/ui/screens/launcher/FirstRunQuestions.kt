/*
 * Shows the first-run dialog offering to download more drivers, and records the user's answer.
 * Choosing Download closes the dialog, stores consent as ON and starts fetching.
 */
package app.alveria.ui.screens.launcher

import android.view.View
import app.alveria.LauncherActivity
import app.alveria.core.system.Settings
import app.alveria.ui.kit.Arrow
import app.alveria.ui.kit.Factorio
import app.alveria.ui.kit.Tone

/** Questions the launcher asks on first run. */
class FirstRunQuestions(val launcher: LauncherActivity) {
    val settings = Settings(launcher)
    val host = launcher.host

    fun askDriverDownloads() {
        val choices = arrayOf<View>(
            Factorio.button(launcher,"Download", Tone.GREEN, Arrow.RIGHT) {
                host.close()
                launcher.settings.setDriverDownloads(Settings.Consent.ON)
                launcher.fetchDrivers()
            },
        )
        // Dismissing with "Not now" stores consent as OFF and refreshes the launcher.
        host.show("More drivers", 460, "Not now", choices, onDismiss = {
            settings.setDriverDownloads(Settings.Consent.OFF)
            launcher.refresh()
        })
    }

}
