/*
 * Backdrop holds a full-screen image view with its paths helper, a soft flag and what it is
 * currently showing. The first constructor builds a center-cropped ImageView tinted with SRC_ATOP,
 * while the second assigns all four fields directly. blurLine is a static vertical box blur that
 * works one column at a time.
 */
package app.alveria.ui.kit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.widget.ImageView

import app.alveria.core.game.SessionTasks
import app.alveria.core.saves.Saves
import app.alveria.core.system.Paths

class Backdrop {
    @JvmField val soft: Boolean
    @JvmField val paths: Any
    @JvmField val view: Any
    @JvmField var showing: Any? = null

    constructor(context: Context, color: Int, soft: Boolean) {
        this.soft = soft
        paths = Paths(context)
        val view = ImageView(context)
        view.scaleType = ImageView.ScaleType.CENTER_CROP
        // SRC_ATOP paints the color only over the image's opaque pixels, so transparent areas stay
        // clear.
        view.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        this.view = view
    }

    // Nothing builds a backdrop this way: paths and showing were two ViewPager$4 records and view a
    // Recommender.Past, classes that stand under library names; they are taken as they come.
    constructor(paths: Any, showing: Any, soft: Boolean, view: Any) {
        this.paths = paths
        this.showing = showing
        this.soft = soft
        this.view = view
    }

    /**
     * The newest save's picture, or grass when there is none, blurred; slow, so it runs in the
     * background. showing names what it is.
     */
    fun load(): Bitmap? {
        val save = Saves.newest(paths as Paths)
        showing = save?.let(Saves::previewKey) ?: "terrain/grass-1.png"
        return SessionTasks(save, paths, null, 13.toByte())() as Bitmap?
    }

    /** Shows what [load] gave; a failed load leaves the view empty. */
    fun show(loaded: Result<Bitmap?>) = (view as ImageView).setImageBitmap(loaded.getOrNull())

    companion object {
        /** Blurs column [x] of a [width]-wide ARGB image over up to five rows, writing opaque pixels to [target]. */
        @JvmStatic
        fun blurLine(x: Int, width: Int, height: Int, source: IntArray, target: IntArray) {
            // Rows near the edges average fewer neighbours: with height 4, row 0 averages rows 0–2
            // (n = 3) and row 1 averages rows 0–3 (n = 4). Integer division truncates, and the
            // source alpha is dropped.
            for (y in 0 until height) {
                var r = 0
                var g = 0
                var b = 0
                var n = 0
                for (j in maxOf(0, y - 2)..minOf(height - 1, y + 2)) {
                    val c = source[j * width + x]
                    r += (c shr 16) and 0xFF
                    g += (c shr 8) and 0xFF
                    b += c and 0xFF
                    n++
                }
                target[y * width + x] = (0xFF shl 24) or ((r / n) shl 16) or ((g / n) shl 8) or (b / n)
            }
        }
    }
}
