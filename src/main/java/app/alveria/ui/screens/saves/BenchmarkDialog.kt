package app.alveria.ui.screens.saves

import app.alveria.LauncherActivity
import java.util.Locale

/**
 * Shows a benchmark report.
 */
class BenchmarkDialog(@JvmField val launcher: LauncherActivity) {

    companion object {
        /**
         * Converts kHz to GHz with a dot decimal: 1_800_000 gives "1.80".
         */
        @JvmStatic
        fun ghz(kHz: Long): String = "%.2f".format(Locale.ROOT, kHz / 1_000_000.0)
    }
}
