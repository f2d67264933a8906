/*
 * Runs later as a no-argument function and returns whatever play or start returns. Kind 0 resumes
 * the selected file. Any other kind first checks the catalog. If its status doesn't start with
 * "fetched" and downloads are allowed, it shows status 0, refreshes the catalog and resets
 * graphics defaults when the CPU choice changed. It then starts the game.
 */
package app.alveria

import android.util.Log

import app.alveria.core.drivers.Catalog
import app.alveria.core.drivers.Drivers
import app.alveria.core.game.Session

import java.io.File

class GameLaunchTask(private val activity: LauncherActivity, private val selected: File?, private val kind: Byte) : () -> Any? {
    override fun invoke(): Any? = when (kind.toInt()) {
        0 -> with(activity) {
            play(selected, true)
        }

        else -> with(activity) {
            // A null status counts as not fetched.
            if (Catalog.status?.startsWith("fetched") != true &&
                Drivers.downloads(activity)
            ) {
                runOnUiThread(LauncherActivityStatusAction(activity, 0))
                val before = Drivers.cpu(activity)
                if (Drivers.downloads(activity)) {
                    runCatching { Catalog.refresh(activity) }
                        .onFailure { Log.w("AlveRia", "No driver list: ${it.message}") }
                }
                val now = Drivers.cpu(activity)
                if (now != before) Drivers.setGraphicsDefaults(activity, now, false)
            }
            val extra = selected?.let { listOf("--load-game", it.path) } ?: emptyList()
            // Without OpenGL, the start is tried once more.
            try {
                start(extra)
            } catch (_: Session.NoOpenGL) {
                start(extra)
            }
        }
    }
}
