package app.alveria.ui.screens.game

import android.graphics.Canvas
import android.graphics.Paint
import app.alveria.core.stats.Stat
import app.alveria.core.stats.StatsSampler.Row
import kotlin.math.ceil

/**
 * The overlay's skins (chosen from Settings.Overlay, OverlayView.setStyle): each measures the
 * island its rows need and draws them into it, from the island's top-left. All sizes are in the
 * paints' unit, which OverlayView.sizeTo sets first.
 */
enum class OverlayStyle {
    /** A dark panel with one line per row: the number and its label, then the row's graph. */
    PANEL {
        override fun width(rows: List<Row>, paints: OverlayPaints): Int {
            size(paints)
            return ceil(rows.maxOfOrNull { column(it, paints) + 76F * paints.unit } ?: 0F).toInt()
        }

        override fun height(rows: List<Row>, paints: OverlayPaints): Int = ceil(rows.size * 36F * paints.unit).toInt()

        override fun draw(canvas: Canvas, rows: List<Row>, boxWidth: Int, boxHeight: Int, paints: OverlayPaints) {
            size(paints)
            val u = paints.unit
            panel(canvas, boxWidth, boxHeight, paints)
            val margin = 6F * u
            val right = column(rows, paints) + margin
            rows.forEachIndexed { at, row ->
                val top = at * 36F * u
                paints.tint(row.worrying)
                canvas.drawText(row.text(), right, top + 18F * u + paints.number.textSize * 0.2F, paints.number)
                canvas.drawText(row.stat.label, right, top + 36F * u - 0.6F * margin, paints.label)
                var graphTop = top + margin
                row.detail?.let {
                    paints.detail.textSize = 9F * u
                    canvas.drawText(it, right + margin, graphTop + paints.detail.textSize * 0.8F, paints.detail)
                    graphTop += paints.detail.textSize + u
                }
                paints.drawGraph(canvas, row, right + margin, graphTop, boxWidth - margin, top + 36F * u - margin)
            }
        }

        private fun size(paints: OverlayPaints) = paints.sizeText(17F, 9F, Paint.Align.RIGHT)

        /** The right edge of the number column, wide enough for every row's widest number and label. */
        private fun column(rows: List<Row>, paints: OverlayPaints): Float = rows.maxOf { column(it, paints) }

        private fun column(row: Row, paints: OverlayPaints): Float =
            6F * paints.unit + maxOf(paints.numberWidth(row.stat, row.text()), paints.label.measureText(row.stat.label))
    },

    /** One line on a dark strip: the rows side by side, each as number, label, detail and bars. */
    STRIP {
        override fun width(rows: List<Row>, paints: OverlayPaints): Int {
            size(paints)
            val u = paints.unit
            return ceil(rows.sumOf { paints.inlineWidth(it).toDouble() } + (rows.size - 1).coerceAtLeast(0) * 8.0 * u + 12.0 * u).toInt()
        }

        override fun height(rows: List<Row>, paints: OverlayPaints): Int = ceil(20F * paints.unit).toInt()

        override fun draw(canvas: Canvas, rows: List<Row>, boxWidth: Int, boxHeight: Int, paints: OverlayPaints) {
            size(paints)
            val u = paints.unit
            panel(canvas, boxWidth, boxHeight, paints)
            var left = 6F * u
            for (row in rows) left += paints.drawInline(canvas, row, left, 14.5F * u, 9F * u) + 8F * u
        }

        private fun size(paints: OverlayPaints) = paints.sizeText(13F, 10F, Paint.Align.LEFT)
    },

    /** Shadowed text with no panel: one row a line. */
    MINIMAL {
        override fun width(rows: List<Row>, paints: OverlayPaints): Int {
            size(paints)
            return ceil(rows.maxOfOrNull { paints.inlineWidth(it) } ?: 0F).toInt()
        }

        override fun height(rows: List<Row>, paints: OverlayPaints): Int = ceil(rows.size * 16F * paints.unit).toInt()

        override fun draw(canvas: Canvas, rows: List<Row>, boxWidth: Int, boxHeight: Int, paints: OverlayPaints) {
            size(paints)
            val u = paints.unit
            paints.shadow(true)
            rows.forEachIndexed { at, row -> paints.drawInline(canvas, row, 0F, at * 16F * u + 12F * u, 8F * u) }
        }

        private fun size(paints: OverlayPaints) = paints.sizeText(12F, 10F, Paint.Align.LEFT)
    },

    /** A dark panel of graphs, each under its number; the clock row shows each cluster's speed. */
    GRAPHS {
        override fun width(rows: List<Row>, paints: OverlayPaints): Int {
            size(paints)
            return ceil(rows.maxOfOrNull { maxOf(96F * paints.unit, paints.speedsWidth(it)) } ?: 0F).toInt() +
                ceil(12F * paints.unit).toInt()
        }

        override fun height(rows: List<Row>, paints: OverlayPaints): Int =
            ceil(rows.sumOf { rowHeight(it, paints).toDouble() } + 6.0 * paints.unit).toInt()

        override fun draw(canvas: Canvas, rows: List<Row>, boxWidth: Int, boxHeight: Int, paints: OverlayPaints) {
            size(paints)
            val u = paints.unit
            panel(canvas, boxWidth, boxHeight, paints)
            var top = 6F * u
            for (row in rows) {
                paints.drawInline(canvas, row, 6F * u, top + 12F * u, 8F * u)
                val graphTop = top + 16F * u
                if (row.stat == Stat.CLOCK) paints.drawClock(canvas, row, 6F * u, graphTop, boxWidth - 6F * u, graphTop + 20F * u)
                else paints.drawGraph(canvas, row, 6F * u, graphTop, boxWidth - 6F * u, graphTop + 20F * u)
                top += rowHeight(row, paints)
            }
        }

        private fun size(paints: OverlayPaints) = paints.sizeText(12F, 9F, Paint.Align.LEFT)

        /** A line of text, the graph and a gap; the clock row adds a line for its speeds. */
        private fun rowHeight(row: Row, paints: OverlayPaints): Float =
            (if (row.stat == Stat.CLOCK) 52F else 42F) * paints.unit
    };

    /** The island's width in pixels for these rows. */
    abstract fun width(rows: List<Row>, paints: OverlayPaints): Int

    /** The island's height in pixels for these rows. */
    abstract fun height(rows: List<Row>, paints: OverlayPaints): Int

    /** Draws the rows into an island of the given size. */
    abstract fun draw(canvas: Canvas, rows: List<Row>, boxWidth: Int, boxHeight: Int, paints: OverlayPaints)

    /** The dark rounded panel, unshadowed text on it, filling the island. */
    protected fun panel(canvas: Canvas, boxWidth: Int, boxHeight: Int, paints: OverlayPaints) {
        paints.shadow(false)
        paints.box.set(0F, 0F, boxWidth.toFloat(), boxHeight.toFloat())
        canvas.drawRoundRect(paints.box, 4F * paints.unit, 4F * paints.unit, paints.panel)
    }
}
