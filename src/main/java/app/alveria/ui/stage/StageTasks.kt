/*
 * Packs many small no-argument function bodies into one class, chosen by classId, each casting the
 * captured value to the type it needs. Several are long-running loops meant for background
 * threads: a frame-rate sampler that waits for a map to load, a memory watch that polls /proc
 * while the game lives, and a prefetcher that reads a stream ahead in 1 MiB chunks. The rest are
 * one-off actions, such as loading the factory drawing for Stage, resetting driver settings,
 * clearing a device's buttons, or handling back in the layout editor. Any id above 18 raises the
 * captured stop flag.
 */
package app.alveria.ui.stage

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.savedStateHandlesVM
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistryOwner
import app.alveria.LauncherConverter
import app.alveria.core.drivers.DriverRecords
import app.alveria.core.drivers.DriverRecordsLambda2
import app.alveria.core.drivers.Drivers
import app.alveria.core.game.GameService
import app.alveria.core.game.Session
import app.alveria.core.logs.FrameRateSampler
import app.alveria.core.logs.MemoryWatch
import app.alveria.core.logs.ScreenLog
import app.alveria.core.saves.GameFilesProvider
import app.alveria.core.saves.Saves
import app.alveria.core.system.KernelFiles
import app.alveria.core.system.Paths
import app.alveria.core.system.PrefetchInputStream
import app.alveria.core.system.Settings
import app.alveria.core.system.readOrEmpty
import app.alveria.ui.controller.KeyPanels
import app.alveria.ui.controller.Tool
import app.alveria.ui.kit.Backdrop
import app.alveria.ui.kit.DialogHost
import app.alveria.ui.kit.Factorio
import app.alveria.ui.screens.drivers.DriverDetails
import app.alveria.ui.screens.launcher.ButtonsDialog
import app.alveria.ui.screens.layout.LayoutActivity
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.util.Objects
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import org.json.JSONObject

class StageTasks(private val captured: Any?, private val classId: Byte) : () -> Any? {
    override fun invoke(): Any? {
        return when (classId) {
            0.toByte() -> {
                val stage = captured as Stage
                // The background work behind Stage.show's factory load; its result goes to the
                // factory callback.
                Factory(stage.paths.baseGraphics)
            }

            1.toByte() -> {
                val activity = captured as ComponentActivity
                activity.reportFullyDrawn()
                null
            }

            2.toByte() -> {
                val store = captured as ViewModelStoreOwner
                store.savedStateHandlesVM
            }

            3.toByte() -> {
                val registry = captured as SavedStateRegistryOwner
                registry.lifecycle.addObserver(Recreator(registry))
                Unit
            }

            4.toByte() -> {
                val settings = captured as Settings
                settings.controllerButtons
            }

            5.toByte() -> {
                val games = captured as GameService
                games.refresh()
                Unit
            }

            6.toByte() -> {
                val paths = captured as Paths
                paths.gameLog.readOrEmpty()
            }

            7.toByte() -> {
                val loaded = captured as Ref.ObjectRef<String>
                loaded.element
            }

            8.toByte() -> {
                val sampler = captured as FrameRateSampler
                // Checks the game log every 5 s and samples once any map-loaded marker appears.
                // The log keeps the marker, so every later check samples too.
                try {
                    while (true) {
                        Thread.sleep(5_000)
                        val log = sampler.paths.gameLog.readOrEmpty()
                        if (FrameRateSampler.MAP_LOADED.any { log.contains(it) }) {
                            sampler.sample()
                        }
                    }
                } catch (_: InterruptedException) {}
                Unit
            }

            9.toByte() -> {
                val watch = captured as MemoryWatch
                var lastTallies: List<Long>? = null
                // Polls every 2 s until the game process exits; a reading is skipped when VmRSS or
                // MemAvailable is missing.
                while (watch.game.process.isAlive) {
                    val pid = watch.game.pid
                    val cgroup = KernelFiles.keyValues(File("/proc/$pid/status"))
                    val system = KernelFiles.keyValues(File("/proc/meminfo"))
                    // The readings are labelled MB after a single /1024, which fits /proc
                    // reporting these values in kB.
                    val memory = cgroup["VmRSS"]
                    val available = system["MemAvailable"]
                    // The GPU figure is divided by 1024 here and again when printed.
                    val graphics = KernelFiles.long(watch.paths.gpuMemory)?.let { it.toLong() / 1024 }
                    if (memory != null && available != null) {
                        // Swap is mentioned only from 1024 upwards, which is 1 MB on the kB scale.
                        val swapped = cgroup["VmSwap"]?.takeIf { it >= 1024 }
                        val swapFree = system["SwapFree"]
                        val text = "game ${memory / 1024} MB" +
                            (swapped?.let { " (+${it / 1024} MB swapped)" } ?: "") +
                            (graphics?.let { ", ${it / 1024} MB counted on the GPU" } ?: "") +
                            ", phone free ${available / 1024} MB" +
                            (swapFree?.let { ", swap free ${it / 1024} MB" } ?: "")
                        // Keep the newest reading, in memory and on disk.
                        watch.last = text
                        runCatching { watch.paths.lastMemory.writeText(text) }
                        val tallies = listOf(memory, available, graphics ?: 0L)
                        val previous = lastTallies
                        // Logged on screen only for the first reading, or when a tally moves by
                        // 131072 or more (128 MB in kB). For example, game memory going from 900
                        // MB to 1000 MB is not logged.
                        val moved = previous == null || tallies.zip(previous)
                            .any { (now, then) -> abs(now - then) >= 128 * 1024 }
                        if (moved) {
                            lastTallies = tallies
                            ScreenLog.add("memory: $text")
                        }
                    }
                    Thread.sleep(2_000)
                }
                Unit
            }

            10.toByte() -> {
                val fd = captured as FileDescriptor
                // Reads the descriptor line by line until end of stream, handing each line to the
                // handler.
                FileInputStream(fd).bufferedReader().forEachLine { LauncherConverter(19.toByte())(it) }
                Unit
            }

            11.toByte() -> {
                val provider = captured as GameFilesProvider
                // Creates the game data directory if it is missing and returns its canonical form,
                // with links resolved.
                Paths(Objects.requireNonNull(provider.context)).gameData.apply {
                    mkdirs()
                }.canonicalFile
            }

            12.toByte() -> {
                val stream = captured as PrefetchInputStream
                try {
                    // closed is checked only between chunks, so a close takes effect only after
                    // the current 1 MiB read.
                    while (!stream.closed) {
                        val buffer = ByteArray(1048576)
                        var filled = 0
                        // Fills the buffer completely unless the source ends, so every chunk but
                        // the last is full.
                        while (filled < buffer.size) {
                            val read = stream.source.read(buffer, filled, buffer.size - filled)
                            if (read < 0) break
                            filled += read
                        }
                        stream.chunks.put(
                            PrefetchInputStream.Chunk(
                                buffer,
                                filled,
                                null
                            )
                        )
                        // A short chunk marks the end. If the source length is an exact multiple
                        // of 1 MiB, one more chunk holding 0 bytes follows the last full one.
                        if (filled < buffer.size) break
                    }
                } catch (error: Throwable) {
                    // A read error is passed on as an empty chunk carrying the error, unless the
                    // stream was already closed.
                    if (!stream.closed) stream.chunks.put(
                        PrefetchInputStream.Chunk(
                            ByteArray(0), 0, error
                        )
                    )
                }
                Unit
            }

            13.toByte() -> {
                val panels = captured as KeyPanels
                // Forgets every gesture mapping before touch is called.
                panels.padLayout.gestures.map.clear()
                panels.touch()
                Unit
            }

            14.toByte() -> {
                val backdrop = captured as Backdrop
                Saves.all(backdrop.paths).firstOrNull()
            }

            15.toByte() -> {
                val details = captured as DriverDetails
                val launcher = details.launcher
                // Resets the driver's options to empty, then updates the record of each of its
                // settings, then shows the details. Nothing is shown when the driver is not found.
                DriverRecords(launcher).setOptions(details.driverId, "")
                val driver = Drivers.find(launcher, details.driverId)
                if (driver != null) {
                    for (setting in driver.entry?.settings ?: emptyList()) {
                        val records = DriverRecords(launcher)
                        records.update(
                            "driverSettings",
                            DriverRecordsLambda2(records, details.driverId, false, setting.id)
                        )
                    }
                    details.show(driver)
                }
                Unit
            }

            16.toByte() -> {
                val dialog = captured as ButtonsDialog
                dialog.waiting = null
                // Key capture is released only when setKey is 0.
                if (dialog.setKey == 0) dialog.launcher.keyCapture = null
                dialog.refresh()
                val file = dialog.buttons
                val device = dialog.device.descriptor
                // Removes this device's entry from the button map and writes the rest back.
                val map = JSONObject(file.moves().toString()).apply {
                    remove(device)
                }
                file.write(map.toString())
                // Refreshed again so the dialog reflects the file just written.
                dialog.refresh()
                Unit
            }

            17.toByte() -> {
                val host = captured as DialogHost
                host.close()
                // The dialog closes before the session quits.
                Session.quit()
                Unit
            }

            18.toByte() -> {
                val editor = captured as LayoutActivity
                // Back closes an open dialog first, then an open panel, then ends the active edit;
                // if none of these applies, nothing changes.
                if (!Factorio.dismissOpen()) {
                    if (editor.view.panelOpen) {
                        editor.view.panels?.close()
                    } else if (editor.view.editor.active) {
                        editor.view.use(Tool.DONE)
                    }
                }
                // Always reported as handled.
                true
            }

            else -> {
                val stop = captured as AtomicBoolean
                // Raises the captured flag; nothing else is done here.
                stop.set(true)
                Unit
            }
        }
    }
}
