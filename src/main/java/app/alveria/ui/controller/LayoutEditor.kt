/*
 * Holds the layout editor's mutable state and works out where its rows and chips sit on screen.
 * The addable function picks the controls that can be added, and rowRects turns that list into one
 * rectangle per item, in the same order. The placeChips function fills the shared chips list in
 * place. The placeOwn and resize functions act on the selection, which is either selected or
 * counterSelected. Per-finger state lives in drags and last, indexed by pointer id up to 32, and
 * span reads the distance between two fingers from last.
 */
package app.alveria.ui.controller

import android.graphics.RectF

import app.alveria.ui.screens.game.OverlayView
import kotlin.math.hypot

/** The layout editor's state and geometry: the selected control, the adding
 *  row and the chips, and resizing of controls and of the counter. */
class LayoutEditor(
    val layout: PadLayout,
    /** Its text paints measure the captions. */
    val painter: PadPainter,
    val toolbar: Toolbar,
    val counter: OverlayView,
    val haptic: (android.os.VibrationEffect) -> Unit,
) {
    /** Whether the editor is on. */
    var active = false

    var adding = false

    var panels: KeyPanels? = null

    /** The control each finger is dragging, by pointer id. */
    val drags = arrayOfNulls<Control>(32)

    /** The last point seen for each finger. */
    val last = Array(32) { android.graphics.PointF() }

    val pinch = Pinch().also { it.startScale = 1f }

    val bounds = RectF()

    /** The fingers dragging and pinching the counter, or -1. */
    var counterFinger = -1
    var counterPinch = -1

    /** The counter's drag anchor and its box. */
    val grab = android.graphics.PointF()
    val counterBox = RectF()

    /** The "New key" entry of the adding row, and the keys standing for the
     *  other sets, made once each. */
    val newKey = Control(
        "new", Kind.ToolKey(Tool.ADD), 0f, 0f, 0.125f, name = "New key", keyIcon = KeyIcon.PLUS, defaultShown = false,
    )
    /**
     * Keeps one Control per set id, created on first use, so each call to addable returns the same
     * objects for the same sets.
     */
    val setKeys = HashMap<String, Control>()

    /** The controls that can be added: the hidden ones, and in keys mode the
     *  new key before them and a key for each other set after them. */
    fun addable(): List<Control> {
        // Outside keys mode, the only addable controls are the hidden ones.
        val own = layout.allControls.filter { !it.shown }
        if (!layout.keysMode) return own
        val all = listOf(newKey) + own
        // The other sets are every set id except the current one. For example, with sets a, b and
        // c and b current, the row ends with set keys for a and c. Each set key is named "shows:"
        // plus the set id and has scale 2.
        return all + ((layout.sets.keys - layout.set).toList()
            .map { setKeys.getOrPut(it) { Control("shows:$it", Kind.Key.INSTANCE, 0f, 0f, 0.125f, name = "", defaultShows = it, defaultUnits = 2f) } })
    }

    /** Lays out a chip for each id, then a "+" chip, in a row from the left
     *  near the top of the frame, sized from the toolbar. */
    fun placeChips(ids: List<String>) {
        val size = toolbar.size * 0.8f
        var left = layout.frame * 0.03f
        val y = layout.frame * 0.2f
        // Grows chips to at least ids.size + 1 rectangles, one per id plus the trailing "+" chip,
        // so the loop below can index them directly.
        while (chips.size <= ids.size) chips.add(RectF())
        for (i in 0..ids.size) {
            val label = if (i < ids.size) layout.title(ids[i]) else "+"
            // Sets the text size on the shared painter.text before measuring, and that size stays
            // on the paint after this function returns. For example, with a toolbar size of 125,
            // the chip height is 100 and the text size is 42.
            val len = painter.text.also { it.textSize = size * 0.42f }.measureText(label)
            // Each chip is 90% of its height plus the label width, and the gap to the next chip is
            // 12% of the height.
            val w = size * 0.9f + len
            chips[i].set(left, y, left + w, y + size)
            left += w + size * 0.12f
        }
    }

    /** The chips' tap targets. */
    val chips = ArrayList<RectF>()

    /** Puts a new control into the open drawer, if any, and selects it. */
    fun placeOwn(control: Control) {
        // The drawer becomes null when no drawer is open. Calling refreshShown after changing the
        // drawer brings the shown state up to date before the control is selected.
        control.drawer = layout.openDrawer?.id
        layout.refreshShown()
        selected = control
        counterSelected = false
        haptic(ControllerView.CLICK)
    }

    /** The selected control, if any. */
    var selected: Control? = null

    /** Whether the counter is selected. */
    var counterSelected = false

    /**
     * Changes the selected control and, if selected, the counter, each clamped to the range 0.6 to
     * 1.8. For example, 1.7 + 0.2 becomes 1.8. The counter's spot is updated before sizeTo and
     * place, so it is sized and placed at the layout's current counter position.
     */
    fun resize(delta: Float) {
        selected?.let { it.scale = (it.scale + delta).coerceIn(0.6f, 1.8f) }
        if (counterSelected) {
            val scale = (layout.counterScale + delta).coerceIn(0.6f, 1.8f)
            layout.counterScale = scale
            counter.spot = layout.counter
            counter.sizeTo(scale)
            counter.place()
        }
    }

    /** Lays the adding row out in centred lines below or above the toolbar,
     *  wrapping at 90% of the width: keys in keys mode, labelled chips
     *  otherwise. */
    fun rowRects(items: List<Control>): ArrayList<RectF> {
        val keys = layout.keysMode
        val size = toolbar.size
        val widths = items.map { item ->
            if (!keys) {
                // A chip is the wider of 1.1 sizes or 0.7 sizes plus the label. With a size of 100
                // and a 20-pixel label, that is max(110, 90) = 110.
                val label = item.name
                (size * 1.1f).coerceAtLeast(size * 0.7f + painter.text.also { it.textSize = size * 0.42f }.measureText(label))
            } else {
                val label = item.name.takeIf { layout.captioned(item) }.orEmpty()
                // A key is 0.92 sizes, multiplied by its units clamped to the range 1 to 2 when
                // its kind is cap. A caption, when present, adds 0.1 sizes plus the caption's
                // width measured at text size 0.34 sizes.
                size * 0.92f * (if (item.kind.cap) item.units.coerceIn(1f, 2f) else 1f) +
                    if (label.isEmpty()) 0f else size * 0.1f + painter.note.also { it.textSize = size * 0.34f }.measureText(label)
            }
        }
        val gap = size * if (keys) 0.26f else 0.12f
        val lines = ArrayList<MutableList<Int>>()
        var row = 0f
        for ((i, w) in widths.withIndex()) {
            // Greedy wrapping: an item starts a new line when adding the gap and its width would
            // pass 90% of the layout width. The first item always opens a line, even if it is
            // wider than that on its own.
            if (lines.isEmpty() || (row + gap + w > layout.width * 0.9f)) {
                lines.add(arrayListOf(i)); row = w
            } else { lines.last().add(i); row += gap + w }
        }
        val rects = ArrayList<RectF>(items.size)
        repeat(items.size) { rects.add(RectF()) }
        // If the toolbar is in the upper half, lines stack downward below it, with the first line
        // nearest. Otherwise they stack upward above it, with the last line nearest, 1.35 sizes
        // above toolbar.top.
        val up = toolbar.top < layout.height / 2f
        for ((n, line) in lines.withIndex()) {
            // Starts each line at half its total width, gaps included, left of the centre, which
            // centres the line.
            var x = layout.width / 2f - (line.sumOf { widths[it].toDouble() }.toFloat() + (line.size - 1) * gap) / 2f
            val y = if (up) toolbar.top + size * (1.35f + n * 1.2f) else toolbar.top - size * (1.35f + (lines.size - 1 - n) * 1.2f)
            for (i in line) { rects[i].set(x, y, x + widths[i], y + size); x += widths[i] + gap }
        }
        return rects
    }

    /**
     * The straight-line distance between the last points seen for pointers a and b.
     */
    fun span(a: Int, b: Int) = hypot((last[a].x - last[b].x).toDouble(), (last[a].y - last[b].y).toDouble()).toFloat()
}
