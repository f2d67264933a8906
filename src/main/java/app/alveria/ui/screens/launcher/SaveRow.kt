/*
 * Fills a given row with the save file's name (no extension) and its short saved time.
 */
package app.alveria.ui.screens.launcher

import android.text.TextUtils
import android.widget.LinearLayout
import app.alveria.ui.kit.add
import app.alveria.ui.kit.label
import app.alveria.ui.kit.whenSavedShort
import java.io.File

internal class SaveRow(
    private val screen: HomeScreen,
    private val file: File,
) : (LinearLayout) -> Unit {
    override fun invoke(row: LinearLayout) {
        with(row) {
            val launcher = screen.launcher
            label(launcher, file.nameWithoutExtension, 14f).also {
                it.maxLines = 1
                it.ellipsize = TextUtils.TruncateAt.END
                // Zero width with weight 1 lets the name shrink and ellipsize, so the time stays
                // visible.
                add(it, width = 0, weight = 1f)
            }
            // The time label sits 8 after the name, smaller and dimmer.
            add(label(launcher, whenSavedShort(launcher, file), 13f, 0xFFA39B91.toInt()), start = 8)
        }
    }
}
