/*
 * Adds one view to a row. The kind byte decides how target is read: as the launcher, which gets a
 * bold label with the carried-over file count, or as a SelectableList, whose onSelect view is
 * added as an image.
 */
package app.alveria

import android.widget.ImageView
import android.widget.LinearLayout
import app.alveria.ui.kit.SelectableList
import app.alveria.ui.kit.add
import app.alveria.ui.kit.label

/**
 * Fills a row: kind 0 adds the count of files carried over from the old app,
 * any other kind adds a list's image at the given size.
 */
class LauncherRowFillers(
    private val target: Any,
    private val number: Int,
    private val kind: Byte,
) : (LinearLayout) -> Unit {
    override fun invoke(box: LinearLayout) {
        when (kind.toInt()) {
            0 -> {
                val activity = target as LauncherActivity
                // A number of 1 gives "1 file from the old Pocket Foundry."; 3 gives "3 files from
                // the old Pocket Foundry.", at size 16 and weight 600.
                box.add(label(
                    activity,
                    (if (number == 1) "1 file" else "$number files") +
                    " from the old Pocket Foundry.",
                    16f,
                    weight = 600,
                ))
            }
            else -> {
                val list = target as SelectableList
                // In this branch number is used as the height of the added view, not as a count.
                box.add(list.onSelect as ImageView, height = number)
            }
        }
    }
}
