/*
 * Shows the result of a benchmark run in the saves dialog. It is passed as a function that takes a
 * Result. On success it hides the progress view, fills the UPS, run and clock views, puts a
 * one-line summary into the shared regex reference and enables the button. On failure it shows the
 * error message through the progress view. Once the done flag is set, every call returns at once.
 */
package app.alveria.ui.screens.saves

import android.os.Build
import android.widget.LinearLayout
import android.widget.TextView

import app.alveria.core.game.Benchmark
import app.alveria.core.game.CpuBoost
import app.alveria.core.system.CpuClocks
import app.alveria.core.system.appVersion
import app.alveria.ui.kit.FButton
import app.alveria.ui.kit.Progress
import app.alveria.ui.kit.setShown

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.Result
import kotlin.jvm.internal.Ref

class BenchmarkDialogCallback(
    private val done: AtomicBoolean,
    private val repo: Progress,
    private val upsView: TextView,
    private val runsView: TextView,
    private val clocksView: TextView,
    private val dialog: BenchmarkDialog,
    private val resultLayout: LinearLayout,
    private val regex: Ref.ObjectRef<String>,
    private val button: FButton
) : (Result<Benchmark.Result>) -> Unit {
    override fun invoke(r: Result<Benchmark.Result>) {
        if (done.get()) {
            return
        }
        val res = r.getOrNull()
        if (res != null) {
            repo.view.setShown(false)
            // Locale.ROOT keeps a dot decimal separator on every device, so 59.96 shows as "60.0
            // UPS".
            upsView.text = "%.1f UPS".format(Locale.ROOT, res.ups)
            val clocks = res.clocks
            val c = res.runsMs.joinToString(" · ", transform = { m -> "$m ms" })
            runsView.text = "Best of 5 runs of 1000 updates, no mods: $c"
            clocksView.text = clocks.joinToString("\n", transform = dialog::clockLine)
            clocksView.setShown(clocks.isNotEmpty())
            resultLayout.setShown(true)
            // The lower bound of 1 skips groups whose allowed value is zero. For example, 1800000
            // allowed of 2400000 top kHz adds an entry, but equal values add none.
            val launcher = dialog.launcher
            // CPU clusters whose allowed clock is capped below their top clock
            val throttled = clocks.filter { g: CpuClocks.Group ->
                1L <= g.allowedKhz && g.allowedKhz < g.topKhz
            }.joinToString(", ", transform = { g: CpuClocks.Group ->
                "${BenchmarkDialog.ghz(g.allowedKhz)}/${BenchmarkDialog.ghz(g.topKhz)} GHz"
            })
            val headline = String.format(
                Locale.ROOT,
                "Factorio benchmark: %s, %.1f UPS (best of %d × %d updates, no mods)",
                res.save, res.ups, 5, 1000
            )
            val device = Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
            val installed = CpuBoost.installedVersion(launcher)
            // Absent parts become null and filterNotNull drops them, so a missing Factorio version
            // or no throttled clusters leaves no empty segment between separators.
            val summary = arrayOf(
                headline,
                device,
                if (installed != null) "Factorio $installed" else null,
                "Pocket Foundry " + launcher.appVersion(),
                if (throttled.isEmpty()) null else throttled
            ).filterNotNull().joinToString(" · ")
            // The button is enabled only after the summary is stored here.
            regex.element = summary
            button.isEnabled = true
        }
        val t = r.exceptionOrNull()
        if (t != null) {
            // A failure with no message falls back to a fixed hint.
            repo.show(t.message ?: "It didn't run. See Logs.", 0f)
        }
    }
}
