package app.alveria.ui.screens.saves

import app.alveria.LauncherActivity
import app.alveria.core.game.Benchmark
import app.alveria.core.system.CpuClocks
import app.alveria.core.system.background
import app.alveria.ui.kit.FButton
import app.alveria.ui.kit.Factorio
import app.alveria.ui.kit.Progress
import app.alveria.ui.kit.progressBody
import app.alveria.ui.screens.game.BoundCallbacks
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Shows a benchmark report.
 */
class BenchmarkDialog(@JvmField val launcher: LauncherActivity) {

    /**
     * Runs the benchmark on [save] in the background, with its progress on top; the result
     * replaces it when the run ends. Copy takes the one-line summary once there is one. A closed
     * dialog ignores a late result.
     */
    fun show(save: File) {
        val cancelled = AtomicBoolean(false)
        val progress = Progress(launcher)
        val ups = Factorio.label(launcher, "", 28f, 0xFFFFE6C0.toInt(), 700)
        val runs = Factorio.label(launcher, "", 13f, 0xFFC9C0B4.toInt())
        val clocks = Factorio.label(launcher, "", 13f, 0xFFC9C0B4.toInt())
        val result = Factorio.column(launcher, 6)
        Factorio.add(result, ups)
        Factorio.add(result, runs)
        Factorio.add(result, clocks)
        Factorio.setShown(result, false)
        val summary = Ref.ObjectRef<String>()
        val copy: FButton = Factorio.button(launcher, "Copy") {
            Factorio.copy("Factorio benchmark", summary.element, launcher)
        }
        // Enabled by the result handler once the summary is there.
        copy.isEnabled = false
        launcher.host.show("Benchmark: ${save.nameWithoutExtension}", 520, "Close", arrayOf(copy),
            onDismiss = { cancelled.set(true) }, content = progressBody(progress, result))
        progress.show("Running 5 × 1000 updates, no mods", 0f)
        background("benchmark", { Benchmark.run(launcher, save) },
            BenchmarkResultHandler(cancelled, progress, ups, runs, clocks, this, result, summary, copy))
    }

    /** One line about a group of cores: the clock it reached, and its limits when they held it back. */
    fun clockLine(group: CpuClocks.Group): String = BoundCallbacks<CpuClocks.Group, String>(this, 20).invoke(group)

    companion object {
        /**
         * Converts kHz to GHz with a dot decimal: 1_800_000 gives "1.80".
         */
        @JvmStatic
        fun ghz(kHz: Long): String = "%.2f".format(Locale.ROOT, kHz / 1_000_000.0)
    }
}
