/*
 * Fills in the benchmark dialog once a run finishes, or shows the error if it failed. On success
 * it hides the progress bar, writes the UPS, per-run times and clock lines, and builds a one-line
 * shareable summary into a shared reference. It enables the button only after that summary is set.
 */
package app.alveria.ui.screens.saves

import android.os.Build
import android.widget.LinearLayout
import android.widget.TextView
import app.alveria.core.game.Benchmark
import app.alveria.core.game.CpuBoost
import app.alveria.core.logs.Phone
import app.alveria.core.system.appVersion
import app.alveria.ui.kit.FButton
import app.alveria.ui.kit.Factorio
import app.alveria.ui.kit.Progress
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class BenchmarkResultHandler(
    private val cancelled: AtomicBoolean,
    private val progress: Progress,
    private val upsText: TextView,
    private val runsText: TextView,
    private val clocksText: TextView,
    private val dialog: BenchmarkDialog,
    private val clocksLayout: LinearLayout,
    private val summary: Ref.ObjectRef<String>,
    private val button: FButton,
) : Function1<Result<Benchmark.Result>, Unit> {
    override fun invoke(result: Result<Benchmark.Result>) {
        // A cancelled dialog is left untouched even if a result arrives late.
        if (cancelled.get()) return
        result.onSuccess { r ->
            Factorio.setShown(progress.view, false)
            upsText.text = "%.1f UPS".format(Locale.ROOT, r.ups)
            runsText.text = "Best of 5 runs of 1000 updates, no mods: " +
                r.runsMs.joinToString(" · ", transform = { "$it ms" })
            clocksText.text = r.clocks.joinToString("\n", transform = dialog::clockLine)
            Factorio.setShown(clocksText, r.clocks.isNotEmpty())
            Factorio.setShown(clocksLayout, true)

            // Only clusters whose allowed clock is held below their top clock.
            val movable = r.clocks.filter { it.allowedKhz in 1 until it.topKhz }
            val settings = movable.joinToString(", ", transform = { dialog.clockLine(it) })
            // listOfNotNull drops a missing Factorio version and an empty clock list, so no empty
            // segments appear between the separators.
            summary.element = listOfNotNull(
                String.format(
                    Locale.ROOT,
                    "Factorio benchmark: %s, %.1f UPS (best of %d × %d updates, no mods)",
                    r.save, r.ups, 5, 1000,
                ),
                "${Phone.label}, Android ${Build.VERSION.RELEASE}",
                CpuBoost.installedVersion(dialog.launcher)?.let { "Factorio $it" },
                "Pocket Foundry ${dialog.launcher.appVersion()}",
                settings.ifEmpty { null },
            ).joinToString(" · ")
            // The summary is already filled here, so the button never acts on a missing summary.
            button.isEnabled = true
        }
        result.exceptionOrNull()?.let {
            // Reuses the progress view for the error text, with the progress value set to 0.
            progress.show(it.message ?: "It didn't run. See Logs.", 0f)
        }
    }
}
