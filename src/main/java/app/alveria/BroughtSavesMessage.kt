/*
 * Adds one bold line to a dialog's layout saying how many files were brought over, using the
 * singular for a count of 1.
 */
package app.alveria

import android.widget.LinearLayout
import app.alveria.ui.kit.add
import app.alveria.ui.kit.label

class BroughtSavesMessage(val activity: LauncherActivity, val count: Int) : (LinearLayout) -> Unit {

    override operator fun invoke(layout: LinearLayout) {
        val text = (if (count == 1) "1 file" else "$count files") + " from the old Pocket Foundry."
        layout.add(label(activity, text, 16f, weight = 600))
    }
}
