/*
 * Builds either one line showing a save's name and short date, or the quit confirmation text.
 * Section 0 wraps the quit text (the default branch) in a shallow frame. The quit text changes
 * with whether a file was given, so a null file is allowed there. Section 1 needs a real file.
 */
package app.alveria.ui.screens.launcher

import android.text.TextUtils
import android.widget.LinearLayout
import app.alveria.ui.kit.Frame
import app.alveria.ui.kit.add
import app.alveria.ui.kit.label
import app.alveria.ui.kit.savedAgo
import app.alveria.ui.kit.stack
import app.alveria.ui.kit.whenSavedShort
import java.io.File

/** A save's name and date as one line, and the quit confirmation stating what will be lost. */
class HomeSaveSummary(private val screen: HomeScreen, private val file: File?, private val section: Int) : (LinearLayout) -> Unit {

    override fun invoke(layout: LinearLayout) {
        val launcher = screen.launcher
        when (section) {
            0 -> layout.add(stack(12, 6, launcher, Frame.SHALLOW, HomeSaveSummary(screen, file, 2)))
            1 -> {
                // The non-null assertion throws when file is null, so only a real save may use
                // section 1.
                val name = label(launcher, file!!.nameWithoutExtension, 14f).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }
                // The ellipsized name takes the leftover width with weight 1, which keeps the date
                // beside it visible.
                layout.add(name, 0, weight = 1f)
                layout.add(label(launcher, whenSavedShort(launcher, file), 13f, 0xFFA39B91.toInt()), start = 8)
            }
            else -> {
                // With a file this names how long ago it was saved; without one, it says nothing
                // was ever saved.
                layout.add(
                    label(
                        launcher,
                        if (file != null) "Last saved " + savedAgo(file, false)
                        else "Nothing has been saved yet.",
                        16f, weight = 600
                    )
                )
                layout.add(
                    label(
                        launcher,
                        if (file != null) "Anything after that is lost." else "This game's progress is lost.",
                        14f, 0xFFC9C0B4.toInt()
                    )
                )
            }
        }
    }
}
