/*
 * Fills the changes dialog's column in two passes keyed by kind. Kind 0 writes the reason from
 * change.why, a framed stack and the closing lines. The stack's content is a second instance with
 * kind 1, which adds one comparison row for each setting that changed. driverChanged is passed in
 * rather than worked out here and carried into the inner instance, where it decides the driver row
 * and the note about resolution.
 */
package app.alveria.ui.screens.launcher

import android.widget.LinearLayout

import app.alveria.core.drivers.Drivers
import app.alveria.core.system.Settings
import app.alveria.ui.kit.Factorio
import app.alveria.ui.kit.Frame

/** Builds the changes dialog's content: kind 0 the text around the table, any other kind
 *  the table of what changed. */
class ChangesDialogContent(
    private val dialog: ChangesDialog,
    private val driverChanged: Boolean,
    private val kind: Int,
) : (LinearLayout) -> Unit {
    override fun invoke(column: LinearLayout) {
        when (kind) {
            0 -> {
                val launcher = dialog.launcher
                Factorio.add(column, Factorio.label(launcher,
                    "${dialog.change.why} The next game tries what's below, which may play better.", 15f,
                ))
                // The inner instance reuses this dialog and driverChanged, so both passes agree on
                // what is listed.
                Factorio.add(column, Factorio.stack(
                    10, 6, launcher, Frame.DEEP,
                    ChangesDialogContent(dialog, driverChanged, 1),
                ), top = 10)
                if (driverChanged && !Settings(launcher).graphicsChosen) {
                    Factorio.add(column, Factorio.label(launcher,
                        "Resolution and graphics follow the new driver's speed test.", 13f,
                        0xFFA39B91.toInt(),
                    ), top = 8)
                }
                Factorio.add(column, Factorio.label(launcher, "Keep it, or put back what you had.",
                    13f, 0xFFC9C0B4.toInt(),
                ), top = 8)
            }
            else -> {
                val change = dialog.change
                val launcher = dialog.launcher
                // Each changed setting adds a row of three labels, name then before then after;
                // with neither change, the stack stays empty.
                if (driverChanged) {
                    // Drivers.name turns the stored driver values into the text shown in the row.
                    val before = Drivers.name(launcher, change.before.driver)
                    val after = Drivers.name(launcher, change.after.driver)

                    Factorio.add(column, Factorio.row(
                        launcher, 16,
                        comparison("Driver", before, after),
                    ))
                }
                // The sprite row comes from comparing before and after directly, unlike the driver
                // row, which relies on driverChanged.
                if (change.before.sprites != change.after.sprites) {
                    val before = change.before.sprites.label
                    val after = change.after.sprites.label

                    Factorio.add(column, Factorio.row(
                        launcher, 16,
                        comparison("Sprite quality", before, after),
                    ))
                }
            }
        }
    }

    /** A table row: what changed, its value before and after. */
    private fun comparison(name: String, before: String, after: String): (LinearLayout) -> Unit = { row ->
        Factorio.add(row, Factorio.label(dialog.launcher, name, 13f))
        Factorio.add(row, Factorio.label(dialog.launcher, before, 13f))
        Factorio.add(row, Factorio.label(dialog.launcher, after, 13f))
    }
}
