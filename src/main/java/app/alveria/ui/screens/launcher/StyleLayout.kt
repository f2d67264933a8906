/*
 * Fills a given layout with the overlay dialog's views: the preview box in a frame, the style
 * picker, and the reading checks spread over columns.
 */
package app.alveria.ui.screens.launcher

import android.widget.LinearLayout

import app.alveria.core.stats.Stat
import app.alveria.ui.kit.Factorio
import app.alveria.ui.kit.Frame

class StyleLayout(private val dialog: OverlayDialog) : (LinearLayout) -> Unit {
    override fun invoke(layout: LinearLayout) {
        val d = dialog
        // the preview on top, then the style picker
        Factorio.add(layout, Factorio.stack(0, 12, d.launcher, Frame.DEEP) { Factorio.add(this, d.previewBox, -1, -1) }, height = 128)
        Factorio.add(layout, d.style, -2, -2, top = 10)
        // the stat checks, split into three columns
        Factorio.add(layout, Factorio.row(d.launcher, 48) {
            // Chunk size rounds up, so eight readings give chunks of 3, 3 and 2, and fewer
            // readings can yield fewer than three columns.
            Stat.entries.chunked((Stat.entries.size + 2) / 3).forEach { col ->
                Factorio.add(this, Factorio.column(d.launcher, 2) { col.forEach { StatRow(d, it)(this) } })
            }
        }, top = 10)
    }
}
