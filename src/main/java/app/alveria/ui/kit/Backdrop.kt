/*
 * Backdrop holds a full-screen image view with its paths helper, a soft flag and what it is
 * currently showing. The first constructor builds a center-cropped ImageView tinted with SRC_ATOP,
 * while the second assigns all four fields directly. blurLine is a static vertical box blur that
 * works one column at a time.
 */
package app.alveria.ui.kit

import android.content.Context
import android.graphics.PorterDuff
import android.widget.ImageView

import androidx.viewpager.widget.`ViewPager$4`

import app.alveria.core.drivers.Recommender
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

    constructor(paths: `ViewPager$4`, showing: `ViewPager$4`, soft: Boolean, view: Recommender.Past) {
        this.paths = paths
        this.showing = showing
        this.soft = soft
        this.view = view
    }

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
