/*
 * Builds a deep-framed column holding a one-line message label, a percentage label and a bar. show
 * updates all three together.
 */
package app.alveria.ui.kit

import android.content.Context
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

// A progress panel: what is being done, and how far along it is.
class Progress(context: Context) {
    val text = Factorio.label(context, "", 15f).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    val percent = Factorio.label(context, "0%", 18f, color = 0xffffe6c0.toInt(), weight = 600)
    val bar = BarView(context)

    val view: LinearLayout = Factorio.stack(12, 10, context, Frame.DEEP) { add(text); add(percent); add(bar) }

    // Puts the message and the percentage side by side in [row].
    fun header(row: LinearLayout) {
        (text.parent as? ViewGroup)?.removeView(text)
        (percent.parent as? ViewGroup)?.removeView(percent)
        row.add(text, width = 0, weight = 1f)
        row.add(percent)
    }

    // Show what is being done and how far along it is; 1f is finished.
    fun show(message: CharSequence, fraction: Float) {
        text.text = message
        // The percentage is rounded but not clamped, so 0.456f reads 46% and 1.5f reads 150%,
        // while the bar stops at full.
        percent.text = "${(fraction * 100).roundToInt()}%"
        bar.fraction = fraction.coerceIn(0f, 1f)
        bar.invalidate()
    }
}
