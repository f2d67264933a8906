/*
 * Runs later as a no-argument function. Kind 0 resumes playing the file. Any other kind may
 * refresh the driver catalog, reconcile the CPU setting, and then start a session. The session
 * gets load arguments when a file is present.
 */
package app.alveria

import android.util.Log
import app.alveria.core.drivers.Catalog
import app.alveria.core.drivers.Drivers
import app.alveria.core.drivers.Elf
import app.alveria.core.game.Session
import java.io.File

/**
 * Kind 0 plays the file; any other kind fetches the driver list if needed and
 * then starts the game, loading the file if there is one.
 */
class GameStartAction(
    private val activity: LauncherActivity,
    private val file: File?,
    private val kind: Byte,
) : () -> Unit {
    override fun invoke() {
        when (kind.toInt()) {
            // This branch always passes true for resume, and file may be null.
            0 -> activity.play(file, true)
            else -> {
                // The catalog is fetched only while Catalog.fetched is false and only when
                // Drivers.downloads allows it.
                if (!Catalog.fetched) {
                    if (Drivers.downloads(activity)) {
                        // Kind 0 of ShowProgressStep shows the step at 0 and also marks
                        // the launcher as loading.
                        activity.runOnUiThread(
                            ShowProgressStep(activity, "Fetching the driver list", 0f, 0)
                        )
                        // The CPU choice is read before the refresh so that it can be compared
                        // afterwards.
                        val cpu = Drivers.cpu(activity)
                        if (Drivers.downloads(activity)) {
                            // A failing refresh is only logged, so the game still starts without a
                            // driver list.
                            runCatching { Catalog.refresh(activity) }.exceptionOrNull()?.let {
                                Log.w("AlveRia", "No driver list: ${it.message}")
                            }
                        }
                        // The refreshed list may change whether this device runs on the CPU.
                        val cpuNow = Drivers.cpu(activity)
                        if (cpuNow != cpu) {
                            // Elf.set is called only when the CPU choice changed.
                            Elf.set(activity, cpuNow, false)
                        }
                    }
                }
                // The local copy lets the null check smart-cast the value to File.
                val file = file
                // A file at /x/save.sav gives ["--load-game", "/x/save.sav"], and no file gives no
                // arguments.
                val args = if (file != null) listOf("--load-game", file.path) else emptyList()
                try {
                    activity.start(args)
                } catch (e: Session.NoOpenGL) {
                    // On NoOpenGL, start is tried once more with the same arguments. A second
                    // NoOpenGL is not caught here.
                    activity.start(args)
                }
            }
        }
    }
}
