/*
 * Launch callback: kind 0 plays the given save through activity.play, while other kinds refresh
 * the driver list if needed and start the game, adding --load-game with the file's path when a
 * file is given.
 */
package app.alveria

import android.util.Log
import app.alveria.core.drivers.Catalog
import app.alveria.core.drivers.Drivers
import app.alveria.core.game.Session
import java.io.File

class LauncherActivityLaunchAction(
  private val activity: LauncherActivity,
  private val file: File?,
  private val kind: Byte,
) : Function0<Unit> {
  override fun invoke() {
    when (kind.toInt()) {
      0 -> activity.play(file, true)
      else -> {
        // Refresh the driver list first unless it has already been fetched
        val status = Catalog.status
        if (status == null || !status.startsWith("fetched")) {
          // Downloads are checked again after the status screen is posted, before the refresh
          // itself.
          if (Drivers.downloads(activity)) {
            activity.runOnUiThread(LauncherActivityStatusAction(activity, 0))
            // The CPU value is read before and after the refresh, and graphics defaults are reset
            // only if it differs.
            val cpu = Drivers.cpu(activity)
            if (Drivers.downloads(activity)) {
              // A failed refresh is only logged; the launch goes on.
              runCatching { Catalog.refresh(activity) }.exceptionOrNull()?.let {
                Log.w("AlveRia", "No driver list: " + it.message)
              }
            }
            val cpuNow = Drivers.cpu(activity)
            if (cpuNow != cpu) {
              Drivers.setGraphicsDefaults(activity, cpuNow, false)
            }
          }
        }
        val arguments = if (file != null) {
          listOf("--load-game", file.path)
        } else {
          emptyList()
        }
        try {
          activity.start(arguments)
        } catch (e: Session.NoOpenGL) {
          activity.start(arguments)
        }
      }
    }
  }
}
