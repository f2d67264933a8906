/*
 * Builds the home screen's views, with the section number choosing which part to put into the
 * given layout. Several sections nest another HomeLayouts through the row or stack helpers: the
 * default branch frames section 2 above the footer, section 0 makes a row of section 3, and
 * section 4 makes a clickable row of section 1 above the recent saves. The views themselves come
 * from the screen's fields, so they must exist before invoke runs.
 */
package app.alveria.ui.screens.launcher

import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.widget.LinearLayout
import app.alveria.ui.kit.Frame
import app.alveria.ui.kit.add
import app.alveria.ui.kit.label
import app.alveria.ui.kit.pad
import app.alveria.ui.kit.row
import app.alveria.ui.kit.spacer
import app.alveria.ui.kit.stack
import app.alveria.ui.screens.saves.SavesDialog

/** The home screen's layout sections, chosen by [section]. */
class HomeLayouts(private val screen: HomeScreen, private val section: Int) : (LinearLayout) -> Unit {

    override fun invoke(layout: LinearLayout) {
        val launcher = screen.launcher
        when (section) {
            0 -> layout.add(row(launcher, 16, HomeLayouts(screen, 3)))
            1 -> {
                layout.add(screen.recentTitle, 0, weight = 1f)
                layout.add(label(launcher, "All saves \u203a", 13f, 0xFF7DCAED.toInt(), 600))
            }
            2 -> {
                for (button in listOf(screen.continueSave, screen.resume)) {
                    layout.add(button, height = 44)
                }
                layout.add(screen.groove, height = 3)
                for (button in listOf(screen.mainMenu, screen.settings, screen.logs, screen.report)) {
                    layout.add(button, height = 40)
                }
                // Zero height with weight 1 gives the recent list whatever height the fixed
                // buttons leave.
                layout.add(screen.recent, height = 0, weight = 1f)
                // Side effect: the spacer made here is stored on the screen, so running this
                // section again replaces it.
                screen.inGameGap = spacer(layout)
                layout.add(screen.quit, -2, 40)
            }
            3 -> {
                pad(layout, 8, 6)
                layout.add(screen.footerLeft, 0, weight = 1f)
                layout.add(screen.footerRight)
            }
            4 -> {
                // Header row that opens the full saves list.
                val view: View = row(launcher, 16, HomeLayouts(screen, 1))
                pad(view, 6, 3)
                // A null content layer with an opaque colour mask keeps the ripple inside the
                // row's bounds.
                view.background = RippleDrawable(ColorStateList.valueOf(0xFF414040.toInt()), null, ColorDrawable(-1))
                view.setOnClickListener { SavesDialog(screen.launcher).show(null) }
                layout.add(view, top = 2)
                layout.add(screen.recentSaves, height = 0, weight = 1f)
            }
            else -> {
                // Zero height with weight 1 lets the framed column fill the space above the
                // footer.
                layout.add(stack(8, 4, launcher, Frame.DEEP, HomeLayouts(screen, 2)), height = 0, weight = 1f)
                layout.add(screen.footer)
            }
        }
    }
}
