package app.alveria.ui.screens.launcher

import android.widget.LinearLayout

import app.alveria.core.controller.PadTarget
import app.alveria.ui.kit.FButton
import app.alveria.ui.kit.Frame
import app.alveria.ui.kit.add
import app.alveria.ui.kit.row
import app.alveria.ui.kit.stack

internal fun ButtonsDialog.buttonsPanel(): (LinearLayout) -> Unit = { box ->
    box.add(stack(10, 6, launcher, Frame.DEEP, targetRows()))
}

/** The targets, four to a row. */
internal fun ButtonsDialog.targetRows(): (LinearLayout) -> Unit = { panels ->
    for (targets in PadTarget.entries.chunked(4)) {
        // When the number of targets isn't a multiple of four, the last row is shorter.
        panels.add(row(launcher, 16, targetCells(targets)))
    }
}

private fun ButtonsDialog.targetCells(targets: List<PadTarget>): (LinearLayout) -> Unit = { line ->
    for (t in targets) {
        val cell = FButton(launcher)
        cell.setOnClickListener { toggleWaiting(t) }
        // Only cells registered here are repainted by refresh.
        cells[t] = cell
        line.add(cell)
    }
}

/** Arms [target]'s cell for the next button press, or disarms it when it was already armed. */
private fun ButtonsDialog.toggleWaiting(target: PadTarget) {
    // Arming a new target disarms the previous one, so at most one waits.
    waiting = if (waiting == target) null else target
    // Repaints every cell, so a cell that was just disarmed goes back to its button list.
    refresh()
}
