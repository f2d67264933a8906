package app.alveria.ui.screens.launcher

import android.widget.LinearLayout
import app.alveria.core.controller.PadTarget
import app.alveria.ui.kit.Frame
import app.alveria.ui.kit.add
import app.alveria.ui.kit.button
import app.alveria.ui.kit.row
import app.alveria.ui.kit.stack

/** Content of the controller button dialog: one cell per [PadTarget], four to a row. */
class ButtonsDialogLayout(private val dialog: ButtonsDialog, private val section: Int) : (LinearLayout) -> Unit {

    override fun invoke(layout: LinearLayout) {
        // Section 0 wraps section 1 in a deep frame; section 1 builds the grid.
        if (section == 0) {
            layout.add(stack(10, 6, dialog.launcher, Frame.DEEP, ButtonsDialogLayout(dialog, 1)))
        } else {
            for (targets in PadTarget.entries.chunked(4)) {
                layout.add(row(dialog.launcher, 16) {
                    val row = this
                    for (target in targets) {
                        // Only one target waits at a time: pick's refresh turns the previous one
                        // back to its key list.
                        val cell = button(dialog.launcher, target.name) { dialog.pick(target) }
                        // Registered before refresh so that this cell gets filled in.
                        dialog.cells[target] = cell
                        row.add(cell, 0, weight = 1f)
                    }
                    // Runs once per row, filling earlier rows again as well.
                    dialog.refresh()
                })
            }
        }
    }
}
