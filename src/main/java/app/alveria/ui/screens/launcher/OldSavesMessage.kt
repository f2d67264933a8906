/*
 * Fills a dialog layout with the old-saves question and one of two hints, chosen by needsImport.
 */
package app.alveria.ui.screens.launcher

import android.widget.LinearLayout
import app.alveria.ui.kit.Factorio

/** The old-saves question, with a hint that depends on which way of importing is offered. */
internal class OldSavesMessage(private val needsImport: Boolean) : (LinearLayout) -> Unit {
    override fun invoke(layout: LinearLayout) {
        // With needsImport false, the hint walks the user through granting folder access in
        // Android's picker.
        val why = if (needsImport) "Factorio needs importing once more."
        else "In Android's menu, pick Pocket Foundry, then Use this folder and Allow. Updating the old app to 0.8.18 first skips this."
        Factorio.message(layout, "Bring the old Pocket Foundry's saves, mods and config here?", why)
    }
}
