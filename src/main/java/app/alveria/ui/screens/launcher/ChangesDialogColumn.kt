/*
 * Builds the change dialog's explanation column: a label with the change's reason, a framed stack
 * of before → after rows, a note that graphics follow the new driver's speed test (shown only on a
 * driver swap while Settings.graphicsChosen is false), then a keep-or-revert prompt. The driver
 * row depends only on swap, while the sprite row appears only when sprite quality actually
 * differs, so the stack can be empty.
 */
package app.alveria.ui.screens.launcher

import android.widget.LinearLayout

import app.alveria.core.drivers.Drivers
import app.alveria.core.system.Settings
import app.alveria.ui.kit.Frame
import app.alveria.ui.kit.add
import app.alveria.ui.kit.label
import app.alveria.ui.kit.row
import app.alveria.ui.kit.stack

/**
 * The caller's swap flag, not a comparison of the two drivers, decides whether the driver row and
 * the speed-test note appear.
 */
internal fun ChangesDialog.changeColumn(swap: Boolean): (LinearLayout) -> Unit = { column ->
    column.add(
        label(launcher, "${change.why} The next game tries what's below, which may play better.", 15f)
    )
    column.add(
        stack(10, 6, launcher, Frame.DEEP, changeRows(swap)),
        bottomMargin = 10,
    )
    if (swap && Settings(launcher).graphicsChosen.not())
        column.add(
            label(
                launcher,
                "Resolution and graphics follow the new driver's speed test.",
                size = 13f,
                color = 0xFFA39B91.toInt(),
            ),
            bottomMargin = 8,
        )
    column.add(
        label(launcher, "Keep it, or put back what you had.", 13f, 0xFFC9C0B4.toInt()),
        bottomMargin = 8,
    )
}

/** One before → after row for each setting the change touched. */
internal fun ChangesDialog.changeRows(swap: Boolean): (LinearLayout) -> Unit = { box ->
    if (swap) {
        val was = change.before.driver
        // When Drivers.find returns null, the row shows the stored driver value itself.
        val was_name = Drivers.find(launcher, was)?.name ?: was
        val now = change.after.driver
        val now_name = Drivers.find(launcher, now)?.name ?: now
        box.add(row(launcher, 16) {
            // The left cell gets weight 1f, so it fills the row and pushes the arrow and the new
            // value to the right.
            it.add(panelText("Driver", was_name, weight = true), weight = 1f, bottomMargin = 0)
            it.add(panelText("→", now_name), bottomMargin = 0)
        })
    }
    if (change.before.sprites != change.after.sprites) {
        val was = change.before.sprites
        val was_name = Settings.spriteName(was)
        val now_name = Settings.spriteName(change.after.sprites)
        box.add(row(launcher, 16) {
            it.add(panelText("Sprite quality", was_name, weight = true), weight = 1f, bottomMargin = 0)
            it.add(panelText("→", now_name), bottomMargin = 0)
        })
    }
}
