package app.alveria

import android.widget.LinearLayout

import app.alveria.core.game.MemoryNeed.Check
import app.alveria.ui.kit.Frame
import app.alveria.ui.kit.add
import app.alveria.ui.kit.label
import app.alveria.ui.kit.stack

/**
 * Builds the memory warning: how much the game is expected to need, and what can be done
 * about it.
 */
class LauncherActivityLayoutBuilder(
    private val activity: LauncherActivity,
    private val bg: String,
    private val check: Check,
    private val bright: String,
) : (LinearLayout) -> Unit {
    override fun invoke(box: LinearLayout) {
                        box.add(stack(12, 6, activity, Frame.SHALLOW) {
                        val column = this
                        val mb = check.neededMb
                        column.add(label(
                            activity, "${bg}Factorio needs about ${LauncherActivity.megabytes(mb)}.", 16f,
                            weight = 600,
                        ))
                        // When the map alone is more than half the need, lowering sprites won't help.
                        val saving = if (check.mapMb shl 1 > mb)
                            "Most of it is this save's map: lower sprites wouldn't free " +
                                "enough."
                        else "Close other apps to free memory, or lower Sprite quality " +
                            "in Settings."
                        // For a need of 3000 MB with a 1600 MB map, 3200 > 3000 picks the map
                        // message. The colour literal is a Long, so it needs toInt().
                        column.add(label(activity, "$bright $saving", 14f, 0xFFC9C0B4.toInt()))
                    })
    }
}
