/*
 * Draws the overlay's rows with OverlayPaints: a stat's value and name inline, its history as a
 * line graph, and per-core bars grouped by cluster with each cluster's clock.
 */
package app.alveria.ui.screens.game

import android.graphics.Canvas

import app.alveria.core.stats.Stat
import app.alveria.core.stats.StatsSampler.Row

import java.util.Locale

import kotlin.math.max
import kotlin.math.roundToInt

fun OverlayPaints.drawClock(canvas: Canvas, row: Row, left: Float, top: Float, right: Float, bottom: Float) {
    val groups = row.groups ?: return
    canvas.drawLine(left, bottom, right, bottom, guide)
    val reading = bottom + 10F * unit - 2F * unit
    drawClusters(canvas, row, groups, left, top, right, bottom, reading)
}

/**
 * groups maps each core index to its cluster number, and the largest number sets the slot count at
 * one more than it. For example, groups [0,0,1,1] over 300 px gives two 150 px slots. Empty groups
 * return early, and a null reading skips the clock text.
 */
fun OverlayPaints.drawClusters(canvas: Canvas, row: Row, groups: IntArray, left: Float, top: Float, right: Float, bottom: Float, reading: Float?) {
    val clusters = groups.maxOrNull() ?: return
    val slot = (right - left) / (clusters + 1)
    for (cluster in 0..clusters) {
        val cores = groups.indices.filter { groups[it] == cluster }
        val inset = 1.5F * unit
        val groupLeft = left + cluster * slot + inset
        val groupRight = left + (cluster + 1) * slot - inset
        val gap = unit
        // The cores share their slot less a one-unit gap between neighbours: 4 cores in a 100 px
        // slot with unit 2 get (100 − 6) / 4 = 23.5 px each.
        val width = (groupRight - groupLeft - gap * (cores.size - 1)) / cores.size
        cores.forEachIndexed { at, core ->
            val slotLeft = groupLeft + at * (width + gap)
            // A missing or out-of-range usage draws as 0. The next line keeps every bar at least
            // one unit tall, so an idle core still shows a stub.
            val used = row.bars?.getOrNull(core)?.coerceIn(0F, 1F) ?: 0F
            box.set(slotLeft, bottom - max((bottom - top) * used, unit), slotLeft + width, bottom)
            canvas.drawRect(box, bar)
        }
        val measured = row.clusters?.getOrNull(cluster)
        // Clock text is drawn only when a reading line was passed and the row has a measurement
        // for this cluster.
        if (reading != null && measured != null) {
            val spoken = "".format(Locale.ROOT, measured.ghz) + "/" + "".format(Locale.ROOT, measured.maxGhz)
            canvas.drawText(spoken, (groupLeft + groupRight) / 2F, reading, speed)
        }
    }
}

/**
 * Clock rows with groups become cluster bars without text; other rows with bars draw them left to
 * right; the rest draw their history as a line.
 */
fun OverlayPaints.drawGraph(canvas: Canvas, row: Row, left: Float, top: Float, right: Float, bottom: Float) {
    canvas.drawLine(left, bottom, right, bottom, guide)
    val bars = row.bars
    val groups = row.groups
    if (row.stat == Stat.CLOCK && groups != null) return drawClusters(canvas, row, groups, left, top, right, bottom, null)
    if (bars != null) {
        val widths = barsWidth(row, 0F)
        val step = (right - left - widths) / bars.size
        var x = left
        bars.forEachIndexed { at, value ->
            // A wider gap marks where one cluster of cores ends and the next begins.
            if (at > 0) x += unit + if (groups == null || groups[at] == groups[at - 1]) 0F else 3F * unit
            val height = max((bottom - top) * value.coerceIn(0F, 1F), unit)
            box.set(x, bottom - height, x + step, bottom)
            canvas.drawRect(box, bar)
            x += step
        }
        return
    }

    val values = row.history
    if (values.size < 2) return
    // The width is cut into 39 steps, so 40 points span it. Fewer points end at the right edge: 10
    // points start 9 steps left of right.
    val step = (right - left) / 39F
    val first = right - step * (values.size - 1)
    path.rewind()
    values.forEachIndexed { at, value ->
        val x = first + at * step
        // Each value is scaled by row.top and clamped to 0..1, so anything above top sits on the
        // top edge.
        val scaled = value / row.top
        val y = bottom - scaled.coerceIn(0F, 1F) * (bottom - top)
        if (at == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    canvas.drawPath(path, line)
}

/**
 * Sets the tint first, then draws the number, the label 3 units after it, any detail 4 units
 * later, and bars for CORES and CLOCK. It returns inlineWidth so callers can move on to the next
 * row.
 */
fun OverlayPaints.drawInline(canvas: Canvas, row: Row, left: Float, center: Float, half: Float): Float {
    val stat = row.stat
    tint(row.worrying)
    val value = numberWidth(stat, row.text())
    canvas.drawText(row.text(), left + value, center, number)
    val name = stat.label
    canvas.drawText(name, left + value + 3F * unit, center, label)
    val nameEnd = left + value + 3F * unit + label.measureText(name)
    row.detail?.let { canvas.drawText(it, nameEnd + 4F * unit, center, detail) }
    val barsStart = nameEnd + 4F * unit + (detailWidth(row).takeIf { it > 0F }?.let { it + 4F * unit } ?: 0F)
    if (stat == Stat.CORES || stat == Stat.CLOCK)
        drawGraph(canvas, row, barsStart, center - half, barsStart + barsWidth(row, 3.5F * unit), center)
    return inlineWidth(row)
}

/**
 * Sums the same gaps that drawInline uses, so STRIP's measured width matches where each drawn row
 * ends.
 */
fun OverlayPaints.inlineWidth(row: Row): Float {
    val value = 3F * unit + numberWidth(row.stat, row.text())
    val afterName = label.measureText(row.stat.label) + value
    val detail = detailWidth(row).takeIf { it > 0F }
    val afterDetail = if (detail != null) afterName + (4F * unit + detail) else afterName
    return when (row.stat) {
        Stat.CORES, Stat.CLOCK -> barsWidth(row, 3.5F * unit) + 4F * unit + afterDetail
        else -> afterDetail
    }
}

/**
 * A row with no value gives "". Otherwise ordinals 0, 1 and 7 give a rounded number, and 2, 3 and
 * 6 a rounded percent (42.6 gives "43%"). Ordinal 5 goes through Stat.megabytes.
 */
fun Row.text(): String {
    val value = value ?: return ""
    val amount = value.toFloat()
    return when (stat.ordinal) {
        0, 1, 7 -> amount.roundToInt().toString()
        2, 3, 6 -> "${amount.roundToInt()}%"
        4 -> "".format(Locale.ROOT, amount)
        5 -> Stat.megabytes(amount)
        else -> throw NoWhenBranchMatchedException()
    }
}
