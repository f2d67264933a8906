/*
 * Adds one reading's row to a layout: the dialog's own check box for that reading, its label, and
 * a short one-line description.
 */
package app.alveria.ui.screens.launcher

import android.text.TextUtils
import android.widget.LinearLayout

import app.alveria.core.stats.Stat
import app.alveria.ui.kit.Factorio

class StatRow(private val dialog: OverlayDialog, private val stat: Stat) :
    (LinearLayout) -> Unit {
    override fun invoke(layout: LinearLayout) {
        val d = dialog
        val s = stat
        // The check comes from the dialog's map, so its checked state and listener are the ones
        // that refresh and the settings use.
        Factorio.add(layout, d.checks.getValue(s), -2, 32)
        Factorio.add(layout, Factorio.label(d.launcher, s.label, 15f, weight = 600), 46, start = 6)
        // The when has no else branch, so each new reading needs its own description here.
        Factorio.add(layout, Factorio.label(d.launcher, when (s) {
            Stat.FPS -> "frames a second"
            Stat.FRAME -> "longest frame"
            Stat.CPU -> "the game's share"
            Stat.CORES -> "load on each core"
            Stat.CLOCK -> "each core's speed"
            Stat.RAM -> "used and free"
            Stat.GPU -> if (d.gpuShared) "graphics load" else "not on this phone"
            Stat.TEMP -> "battery"
        }, 13f, -6055023).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        })
    }
}
