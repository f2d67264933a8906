/*
 * Runs one of the changes dialog's two button actions, picked by kind.
 */
package app.alveria.ui.screens.launcher

import app.alveria.core.drivers.Drivers
import app.alveria.core.system.Http
import app.alveria.core.system.Settings

/** The changes dialog's actions: kind 0 closes it, any other kind puts back the driver and
 *  sprite quality from before the change. */
class ChangesDialogActions(
    private val dialog: ChangesDialog,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> dialog.launcher.host.close()
            else -> {
                val launcher = dialog.launcher
                val change = dialog.change
                val driver = Drivers.chosen(launcher)
                // The driver is chosen again only when it differs from the earlier one, while
                // sprite quality is always written back.
                if (driver != change.before.driver) Drivers.choose(launcher, change.before.driver)
                Settings(launcher).spriteQuality = change.before.sprites

                val editor = Http.prefs(launcher).edit()
                // The autoChange preference is removed, and the launcher is refreshed after the
                // edit.
                editor.remove("autoChange")
                // apply commits the edit to memory at once and writes it to disk asynchronously.
                editor.apply()

                launcher.refresh()
            }
        }
    }
}
