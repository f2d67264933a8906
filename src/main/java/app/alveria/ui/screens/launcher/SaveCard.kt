/*
 * Builds a panel card with a save's name and time on one row, above a preview image in a shallow
 * frame.
 */
package app.alveria.ui.screens.launcher

import android.content.Context
import android.text.TextUtils
import android.widget.ImageView
import app.alveria.ui.kit.Frame
import app.alveria.ui.kit.add
import app.alveria.ui.kit.label
import app.alveria.ui.kit.pad
import app.alveria.ui.kit.row
import app.alveria.ui.kit.stack

/** A card with a save's name, when it was saved and a preview image. */
class SaveCard(val context: Context) {

    var previewOf: String? = null

    /**
     * The name is held to one line and ellipsized at the end, so a long name cannot push the time
     * out of the row.
     */
    val name = label(context, "", 17f, 0xFFFFE6C0.toInt(), 600).apply {
        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
    }
    val time = label(context, "", 13f, 0xFFC9C0B4.toInt())
    /**
     * Center crop fills the fixed 118-high frame without stretching the image.
     */
    val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    val frame = stack(gap = 12, context = context, frame = Frame.SHALLOW) {
        add(image, height = 118)
    }
    val view = stack(4, 6, context, Frame.PANEL) {
        add(row(context, 16) {
            pad(2, 0)
            // Zero width with weight 1 gives the name whatever space the time leaves.
            add(name, width = 0, weight = 1f)
            add(time)
        })
        add(frame)
    }
}
