/*
 * Builds the buttons dialog's content as a class rather than a lambda. Kind 0 adds a framed stack
 * whose content is a new instance with kind 1, and that instance adds the rows of buttons.
 */
package app.alveria.ui.screens.launcher

import android.widget.LinearLayout

import app.alveria.core.controller.PadTarget
import app.alveria.ui.kit.Factorio
import app.alveria.ui.kit.Frame

/** Builds a [ButtonsDialog]'s content: kind 0 the framed stack, any other kind its rows,
 *  four pad targets to a row. */
class ButtonsDialogGrid(
    private val dialog: ButtonsDialog,
    private val kind: Int,
) : (LinearLayout) -> Unit {
    override fun invoke(column: LinearLayout) {
        when (kind) {
            0 -> {
                Factorio.add(column, Factorio.stack(
                    10, 6, dialog.launcher, Frame.DEEP,
                    ButtonsDialogGrid(dialog, 1),
                ))
            }
            else -> {
                // chunked(4) makes groups of four, with the last group possibly shorter: 10
                // targets give rows of 4, 4 and 2. Targets with no button in cells are left out of
                // their row.
                for (half in PadTarget.entries.chunked(4)) {
                    Factorio.add(column, Factorio.row(dialog.launcher, 16) { row ->
                        for (target in half) dialog.cells[target]?.let { Factorio.add(row, it) }
                    })
                }
            }
        }
    }
}
