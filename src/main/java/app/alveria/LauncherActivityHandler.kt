/*
 * Receives the results of launcher background work and applies them to LauncherActivity: import
 * completion, the start-progress view, old-save transfer, import percent and game start. Each
 * result kind clears its busy flags, stores any error in activity.error and calls refresh, so the
 * screen redraws from the updated state.
 */
package app.alveria

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import app.alveria.core.logs.ScreenLog
import app.alveria.core.system.Settings
import app.alveria.ui.kit.Factorio
import com.termux.x11.MainActivity

class LauncherActivityHandler(private val activity: LauncherActivity, private val kind: Byte) : (Any?) -> Unit {
    override fun invoke(p1: Any?): Unit = when (kind.toInt()) {
    // Kind 1 ends an import: a null message means success, and only then may the driver-download
    // question follow.
    1 -> { val error = p1 as String?; activity.importingNow = false
            activity.error = error; activity.refresh()
            if (error == null && activity.settings.driverDownloads == Settings.Consent.ASK) {
                activity.questions.askDriverDownloads()
            }
            Unit }
    0 -> { val box = p1 as LinearLayout; Factorio.add(box, activity.startProgress.view); Unit }
    // On success the flag is saved before the dialog appears, so the offer is not repeated; the
    // count reaches finishOldSaves only when the dialog is dismissed.
    2 -> { val outcome = p1 as Result<Int>; activity.loading = false
            if (outcome.isSuccess) {
                val count = outcome.getOrThrow()
                activity.settings.oldSavesBrought = true
                activity.host.show("Your saves are here", 420,
                    "OK", arrayOf<View>(),
                    onDismiss = { activity.finishOldSaves(count) },
                )
            }
            outcome.exceptionOrNull()?.let {
                activity.error = "Couldn't bring the saves: ${it.message}"
            }
            activity.refresh() }
    // Progress is dropped when there is no stage or no importing view.
    3 -> { val progress = p1 as Int; activity.stage?.importing?.percent = progress; Unit }
    else -> { val outcome = p1 as Result<Unit>; activity.busy = null; activity.loading = false
            outcome.exceptionOrNull()?.let {
                activity.error = it.message ?: "Factorio didn't start. See Logs."
                ScreenLog.add("didn't start: $it")
            }
            activity.refresh()
            if (outcome.isSuccess) activity.startActivity(Intent(activity, MainActivity::class.java))
            Unit }
    }
}
