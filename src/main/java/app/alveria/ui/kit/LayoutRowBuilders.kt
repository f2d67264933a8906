/*
 * Fills a LinearLayout with one row of views, or applies a picked choice, depending on classId.
 * Four untyped slots hold what each id needs, and each id casts them and arg to its own types. An
 * id paired with the wrong values therefore fails with ClassCastException. Ids 0 and 2 and the
 * else branch add views to the layout passed in and return Unit. Id 1 instead takes an Int choice,
 * stores a name on the control and refreshes the key preview.
 */
package app.alveria.ui.kit

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import androidx.viewpager.widget.`ViewPager$4`
import app.alveria.LauncherActivity
import app.alveria.core.drivers.Catalog
import app.alveria.core.drivers.Drivers
import app.alveria.ui.controller.Control
import app.alveria.ui.controller.KeyPanels
import app.alveria.ui.controller.KeyPanelsLambda23
import app.alveria.ui.screens.drivers.DriverDialog
import kotlin.`add$default`
import kotlin.`button$default`
import kotlin.`label$default`
import kotlin.checkBox
import kotlin.spacer

// The last argument of each `$default` call marks the parameters left at their defaults.
@Suppress("UNCHECKED_CAST")
class LayoutRowBuilders(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
    @JvmField val classId: Byte
) : Function1<Any?, Any?> {
    override fun invoke(arg: Any?): Any? {
        // Any id other than 0, 1 and 2 falls to the else branch, so that branch reads its slots as
        // a ViewPager$4 and three strings.
        when (classId.toInt()) {
            0 -> {
                val activity = first as Context
                val title = second as String
                val click = third as () -> Any?
                val choices = fourth as Array<View>
                val layout = arg as LinearLayout
                // The button is added before the spacer and the samples, so it always stays at the
                // start of the row.
                `add$default`(
                    layout,
                    `button$default`(activity, title, Tone.RED, Arrow.LEFT, 0.0f, click, 16),
                    0, 44, 0, 0, 0, 506
                )
                // The spacer sits between the button and the samples.
                spacer(layout)
                // The third slot is 0 for the first sample and 4 for each later one.
                choices.forEachIndexed { index, sample ->
                    `add$default`(layout, sample, 0, 44, if (index > 0) 4 else 0, 0, 0, 474)
                }
                return Unit
            }
            1 -> {
                val control = first as Control
                val names = second as List<String>
                val stage = third as KeyPanels.KeyPreview
                val keys = fourth as KeyPanels
                val choice = arg as Int
                // Choice 0 means no name. Choice n picks names[n - 1], so n past names.size
                // throws.
                control.shows = if (choice == 0) null else names[choice - 1]
                // Relayout and redraw happen before onChange is notified.
                stage.requestLayout()
                stage.invalidate()
                keys.onChange()
                return Unit
            }
            2 -> {
                val dialog = first as DriverDialog
                val setting = second as Catalog.Setting
                val launch = third as Set<Any?>
                val driver = fourth as Drivers.Driver
                val layout = arg as LinearLayout
                val launcher = dialog.launcher
                // The label goes in before the checkbox, and the checkbox starts ticked only when
                // setting.id is in launch.
                `add$default`(layout, `label$default`(launcher, setting.label, 14.0f, 0, 0, 24), 0, -2, 0, 0, 0, 488)
                `add$default`(
                    layout,
                    checkBox(launcher, launch.contains(setting.id), KeyPanelsLambda23(dialog, driver, setting, 4.toByte())),
                    0, 0, 0, 0, 0, 510
                )
                return Unit
            }
            else -> {
                val holder = first as `ViewPager$4`
                val title = second as String
                val from = third as String
                val to = fourth as String
                val layout = arg as LinearLayout
                // The launcher is read from the holder's mTempRect and cast, so any other value
                // stored there throws here.
                val launcher = holder.mTempRect as LauncherActivity
                // The title label gets 130 in the first slot, while the other labels leave it at
                // 0.
                `add$default`(layout, `label$default`(launcher, title, 15.0f, 0, 600, 8), 130, 0, 0, 0, 0, 508)
                // The from text, an arrow and the to text follow the title in that order on the
                // same row.
                `add$default`(layout, `label$default`(launcher, from, 15.0f, -3555148, 0, 16), 0, 0, 0, 0, 0, 510)
                `add$default`(layout, `label$default`(launcher, "  ->  ", 15.0f, -6055023, 0, 16), 0, 0, 0, 0, 0, 510)
                `add$default`(layout, `label$default`(launcher, to, 15.0f, 0, 0, 24), 0, 0, 0, 0, 0, 510)
                return Unit
            }
        }
    }
}
