/*
 * Gives one class two uses, chosen by constructor. The fields are typed loosely and cast back
 * according to that mode. In list mode, addRow and select work on a map of keys to row drawables.
 * In preview mode, show swaps the picture and loads it off the main thread. Calling a method from
 * the other mode fails on its cast.
 */
package app.alveria.ui.kit

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.alveria.core.saves.Saves
import app.alveria.core.system.background
import java.io.File
import java.io.Serializable
import java.util.LinkedHashMap

// Built with a selection callback, a framed list of rows with one lit at a time. Built with an
// image height, a framed preview picture for a save file instead; then `onSelect` holds the
// image, `context` the caption and `rows` the key of the preview on show.
class SelectableList {
    /**
     * Stored as a byte, so padding outside -128..127 wraps.
     */
    val rowPadding: Byte
    val context: Any?
    val onSelect: Any
    val view: LinearLayout
    /**
     * In list mode this is a LinkedHashMap from key to row drawable, kept in insertion order. In
     * preview mode it is the preview key on show, or null.
     */
    var rows: Serializable? = null

    /**
     * Preview mode: context holds the caption, onSelect the image, and rows starts as null.
     */
    constructor(context: Context, rowPadding: Int, height: Int, caption: TextView?) {
        this.rowPadding = rowPadding.toByte()
        this.context = caption
        val image = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        onSelect = image
        view = Factorio.stack(0, 12, context, Frame.SHALLOW) { Factorio.add(this, image, -1, height) }
    }

    /**
     * List mode: rows starts as an empty map.
     */
    constructor(context: Context, rowPadding: Int, onSelect: (Any?) -> Unit) {
        this.context = context
        this.rowPadding = rowPadding.toByte()
        this.onSelect = onSelect
        view = Factorio.stack(6, 16, context, Frame.DEEP)
        rows = LinkedHashMap<Any?, ButtonDrawable>()
    }

    // A row showing `text` in up to `lines` lines, with `trailing` after it; clicking it hands
    // `key` to the selection callback.
    @Suppress("UNCHECKED_CAST")
    fun addRow(key: Any?, text: CharSequence, trailing: TextView, lines: Int) {
        // Holds only in list mode, where context is the Context passed in.
        val context = context as Context
        val label = Factorio.label(context, text, 15f, Color.BLACK, 600)
        label.maxLines = lines
        label.ellipsize = TextUtils.TruncateAt.END
        if (lines > 1) {
            label.setLineSpacing(0f, 0.9f)
        }
        val drawable = ButtonDrawable(context)
        (rows as LinkedHashMap<Any?, ButtonDrawable>)[key] = drawable
        val row = LinearLayout(context)
        row.gravity = Gravity.CENTER_VERTICAL
        // Zero width with weight 1 gives the label the remaining space, and trailing keeps its own
        // width.
        Factorio.add(row, label, 0, -2, weight = 1f)
        Factorio.add(row, trailing, start = 8)
        row.background = drawable
        Factorio.pad(row, 12, rowPadding.toInt())
        Factorio.add(view, row)
        row.isClickable = true
        row.isFocusable = true
        // Clicking only reports the key; lighting the row takes a call to select.
        row.setOnClickListener { (onSelect as (Any?) -> Unit)(key) }
    }

    // Lights the row for `key` and dims all the others.
    @Suppress("UNCHECKED_CAST")
    fun select(key: Any?) {
        // Every row is repainted. A key that matches no row leaves them all grey.
        for ((rowKey, drawable) in rows as LinkedHashMap<Any?, ButtonDrawable>) {
            drawable.tone = if (rowKey == key) Tone.ORANGE else Tone.GREY
            drawable.invalidateSelf()
        }
    }

    // Shows the preview of `file`, or hides the frame for null. The picture loads in the
    // background and is dropped if another file was shown meanwhile.
    fun show(file: File?) {
        val key = if (file != null) Saves.previewKey(file) else null
        // Showing the same key again does nothing, so repeated calls don't reload. The cast holds
        // because in this mode rows only ever holds a string or null.
        if (key != rows as String?) {
            rows = key
            val image = onSelect as ImageView
            image.setImageDrawable(null)
            Factorio.setShown(view, file != null)
            (context as TextView?)?.visibility = View.GONE
            if (file != null) {
                // The callback compares rows with the captured key, so a picture that finishes
                // after another file was shown is discarded.
                background("preview", { Saves.preview(file) }) { picture ->
                    if (rows == key) image.setImageBitmap(picture.getOrNull())
                }
            }
        }
    }
}
