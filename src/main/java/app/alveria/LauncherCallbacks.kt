/*
 * Gives the launcher one-argument callbacks chosen by id, each casting its untyped argument to
 * what that id expects. Ids 0, 4 and 5 add a nested stack whose content comes from ids 6, 7 and 9,
 * which write the prompt texts. Ids 1, 2 and 8 handle the end of an import, a save transfer and a
 * game start: they clear the matching busy flags, record any error and refresh the launcher. Id 3
 * forwards import progress.
 */
package app.alveria

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import app.alveria.core.logs.ScreenLog
import app.alveria.core.system.Settings
import app.alveria.ui.kit.Frame
import app.alveria.ui.kit.add
import app.alveria.ui.kit.label
import app.alveria.ui.kit.link
import app.alveria.ui.kit.stack
import com.termux.x11.MainActivity

/**
 * Any id without its own branch, 9 included, falls to the result-sharing prompt text.
 */
class LauncherCallbacks(val activity: LauncherActivity, val id: Byte) : (Any?) -> Unit {

    override operator fun invoke(value: Any?) {
        when (id.toInt()) {
            // Ids 0, 4 and 5 differ only in the content id they pass to the stack.
            0 -> (value as LinearLayout).add(
                stack(12, 6, activity, Frame.SHALLOW, LauncherCallbacks(activity, 6))
            )
            1 -> {
                // A null message means the import ended without error. Only then, and only while
                // driver downloads are still ASK, is the user asked about them.
                val message = value as String?
                activity.importingNow = false
                activity.error = message
                activity.refresh()
                if (message == null && activity.settings.driverDownloads == Settings.Consent.ASK) {
                    activity.askDriverDownloads()
                }
            }
            2 -> {
                val result = value as Result<*>
                activity.loading = false
                if (result.isSuccess) {
                    // On success the value is a Number, taken as the count of files brought.
                    val count = (result.getOrNull() as Number).toInt()
                    activity.settings.oldSavesBrought = true
                    activity.host.show(
                        "Your saves are here", 420, "OK", emptyArray<View>(),
                        content = BroughtSavesMessage(activity, count)
                    )
                }
                // A failure sets the error but still reaches the refresh below, so the launcher
                // redraws either way.
                val failure = result.exceptionOrNull()
                if (failure != null) {
                    activity.error = "Couldn't bring the saves: " + failure.message
                }
                activity.refresh()
            }
            3 -> {
                // Progress is dropped when no stage is shown.
                val percent = value as Int
                val stage = activity.stage
                if (stage != null) {
                    stage.importing.percent = percent
                }
            }
            4 -> (value as LinearLayout).add(
                stack(12, 6, activity, Frame.SHALLOW, LauncherCallbacks(activity, 7))
            )
            5 -> (value as LinearLayout).add(
                stack(12, 6, activity, Frame.SHALLOW, LauncherCallbacks(activity, 9))
            )
            6 -> {
                val layout = value as LinearLayout
                layout.add(label(activity, "This isn't the official Pocket Foundry", 16f, weight = 600))
                layout.add(
                    label(
                        activity,
                        "Someone changed it, and their code runs with your saves and factorio.com login. The real one is free on GitHub.",
                        14f, -3555148
                    )
                )
            }
            7 -> {
                val layout = value as LinearLayout
                layout.add(label(activity, "Connect to the internet to download more drivers?", 16f, weight = 600))
                layout.add(
                    label(activity, "From pocket-foundry-drivers on GitHub. They skip F-Droid's checks.", 14f, -3555148)
                )
            }
            8 -> {
                val result = value as Result<*>
                activity.busy = null
                activity.loading = false
                val failure = result.exceptionOrNull()
                if (failure != null) {
                    // A failure without a message falls back to a fixed text, and the failure is
                    // also added to ScreenLog.
                    activity.error = failure.message ?: "Factorio didn't start. See Logs."
                    ScreenLog.add("didn't start: $failure")
                }
                // The refresh runs before MainActivity is started on success, so the launcher
                // state is already updated.
                activity.refresh()
                if (result.isSuccess) {
                    activity.startActivity(Intent(activity, MainActivity::class.java))
                }
            }
            else -> {
                val layout = value as LinearLayout
                layout.add(label(activity, "Share how your games run?", 16f, weight = 600))
                layout.add(
                    label(
                        activity,
                        "After each game: your phone's model, GPU and driver, the game's settings, its FPS and how it ended, with the logs if it didn't end well. No saves, nothing that names you. It helps pick the right driver for every phone.",
                        14f, -3555148
                    )
                )
                layout.add(link(activity, "Privacy", "https://launcher.example/privacy/", 14f))
            }
        }
    }
}
