/*
 * Builds the same old-saves question as OldSavesPromptContent, but takes an untyped argument and
 * casts it to LinearLayout. Kind 0 adds a stack whose content is kind 1, carrying direct along.
 * Any other kind adds the bold question and one hint line.
 */
package app.alveria

import android.widget.LinearLayout

import app.alveria.ui.kit.Frame
import app.alveria.ui.kit.add
import app.alveria.ui.kit.label
import app.alveria.ui.kit.stack

class OldSavesQuestionContent(private val activity: LauncherActivity, private val direct: Boolean, private val kind: Byte) : (Any?) -> Unit {
    override fun invoke(p1: Any?): Unit = when (kind.toInt()) {
        0 -> with(activity) {
            val layout = p1 as LinearLayout
            layout.add(stack(12, 6, activity, Frame.SHALLOW, OldSavesQuestionContent(activity, direct, 1)))
        }

        else -> with(activity) {
            val layout = p1 as LinearLayout
            layout.add(
                label(
                    activity,
                    "Bring the old Pocket Foundry's saves, mods and config here?",
                    16f,
                    weight = 600,
                ),
            )
            // direct picks the short importing note. Otherwise the folder-picker steps are shown,
            // joined from two literals.
            layout.add(
                label(
                    activity,
                    if (direct) "Factorio needs importing once more."
                    else "In Android's menu, pick Pocket Foundry, then Use this folder and Allow. " +
                        "Updating the old app to 0.8.18 first skips this.",
                    14f,
                    -3555148,
                ),
            )
        }
    }
}
