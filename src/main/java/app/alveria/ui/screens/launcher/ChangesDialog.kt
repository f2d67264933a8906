/*
 * Explains an automatic change of driver or sprite quality, kept under "autoChange", and offers to
 * keep it or put back what was there before. The content and the buttons' actions are
 * ChangesDialogContent and ChangesDialogActions.
 */
package app.alveria.ui.screens.launcher

import android.view.View
import app.alveria.LauncherActivity
import app.alveria.core.game.AutoChanges
import app.alveria.core.system.Http
import app.alveria.ui.kit.Factorio
import app.alveria.ui.kit.Tone

/** The dialog for one pending automatic [change]. */
class ChangesDialog(val launcher: LauncherActivity, val change: AutoChanges.Change) {
    fun show() {
        val driverChanged = change.before.driver != change.after.driver
        launcher.host.show("Changed for the next game", 520, "Keep",
            arrayOf<View>(Factorio.button(launcher, "Put back", Tone.GREEN, onClick = {
                ChangesDialogActions(this, 1)()
                ChangesDialogActions(this, 0)()
            })),
            // Keep (or any close) ends the review; the change stays made.
            onDismiss = { Http.prefs(launcher).edit().remove("autoChange").apply() },
            content = ChangesDialogContent(this, driverChanged, 0))
    }
}
