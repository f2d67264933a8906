/*
 * Fills the old-saves prompt. Id 0 wraps a stack whose content is id 1 of this class, and any
 * other id adds a bold question and a hint line.
 */
package app.alveria

import android.widget.LinearLayout
import app.alveria.ui.kit.Frame
import app.alveria.ui.kit.add
import app.alveria.ui.kit.label
import app.alveria.ui.kit.stack

/**
 * hasPocket is passed unchanged to the nested instance.
 */
class OldSavesPromptContent(val activity: LauncherActivity, val hasPocket: Boolean, val id: Byte) :
    (LinearLayout) -> Unit {

    override operator fun invoke(layout: LinearLayout) {
        when (id.toInt()) {
            0 -> layout.add(
                stack(12, 6, activity, Frame.SHALLOW, OldSavesPromptContent(activity, hasPocket, 1))
            )
            else -> {
                layout.add(
                    label(activity, "Bring the old Pocket Foundry's saves, mods and config here?", 16f, weight = 600)
                )
                // With hasPocket the hint only warns about importing again. Without it, the hint
                // walks through Android's folder picker.
                layout.add(
                    label(
                        activity,
                        if (hasPocket) "Factorio needs importing once more."
                        else "In Android's menu, pick Pocket Foundry, then Use this folder and Allow. Updating the old app to 0.8.18 first skips this.",
                        14f, -3555148
                    )
                )
            }
        }
    }
}
