/*
 * Draws an animated blueprint of a small factory in a fixed 880 by 400 scene: three belts, six
 * assemblers along the top, six labs along the bottom, eighteen inserters, power poles joined by
 * wires, and two drones. Each piece has a build step number, and built and ghost turn that number
 * into an opacity. In welcome mode the opacity follows elapsed time; otherwise it follows the
 * public percent. Pieces first appear as dashed outlines and then fill in. draw saves the frame
 * time and then paints back to front. All colours pass through two shared paints, so a Paint
 * returned by fill or stroke must be used before the next call to the same helper.
 */
package app.alveria.ui.stage

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF

import androidx.core.graphics.withRotation
import androidx.core.graphics.withSave
import androidx.core.graphics.withTranslation

import app.alveria.ui.kit.Factorio

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.max

/**
 * When welcome is true the scene builds itself over time. When it is false, percent drives
 * construction.
 */
class Blueprint(private val welcome: Boolean) : Drawing() {

    /**
     * Copied from the draw argument at the start of every frame; every animation phase and
     * welcome-mode build step reads it.
     */
    private var time = 0.0
    /**
     * Used only when welcome is false. Step n starts at n*2+2 and is complete at n*2+4, so the
     * last step (44) is complete at percent 92.
     */
    var percent = 0

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /**
     * Reused by drawPole so that no RectF is allocated per frame.
     */
    private val pole = RectF()
    /**
     * pos and tan receive the position and tangent from PathMeasure.getPosTan in drawDrone.
     */
    private val pos = FloatArray(2)
    private val tan = FloatArray(2)

    private val machine = RectF(0f, 0f, 48f, 48f)
    private val inserterBase = RectF(-6f, -6f, 6f, 6f)
    private val machineGear = Factorio.gear(24f, 24f, 11f, 8f, 8)
    private val itemGear = Factorio.gear(0f, 0f, 4.4f, 3.2f, 6)
    private val lab = Path().apply {
        moveTo(12f, 0f)
        lineTo(36f, 0f)
        lineTo(48f, 12f)
        lineTo(48f, 36f)
        lineTo(36f, 48f)
        lineTo(12f, 48f)
        lineTo(0f, 36f)
        lineTo(0f, 12f)
        close()
    }
    private val sciencePack = Path().apply {
        moveTo(-2.5f, -4f)
        lineTo(2.5f, -4f)
        lineTo(4f, 4f)
        lineTo(-4f, 4f)
        close()
    }
    private val wire = Path().apply {
        moveTo(0f, 0f)
        quadTo(68f, 9f, 136f, 0f)
    }

    private val arrows = Factorio.dashes(2f, 10f)
    private val beltGhost = Factorio.dashes(5f, 4f)
    private val machineGhost = Factorio.dashes(4f, 3f)
    private val gearGhost = Factorio.dashes(3f, 3f)
    private val inserterGhost = Factorio.dashes(3f, 2f)
    private val poleGhost = Factorio.dashes(2f, 2f)
    private val background = Paint().apply {
        shader = Factorio.elliptical(
            440f,
            200f,
            660f,
            300f,
            intArrayOf(0xFF143352.toInt(), 0xFF091726.toInt()),
            floatArrayOf(0f, 1f),
        )
    }
    private val vignette = Paint().apply {
        shader = Factorio.elliptical(
            440f,
            200f,
            616f,
            280f,
            intArrayOf(
                0x8C050C14.toInt(),
                0x8C050C14.toInt(),
                0x00050C14,
                0x99050C14.toInt(),
            ),
            floatArrayOf(0f, 0.35f, 0.6f, 1f),
        )
    }

    /**
     * The last argument is the build step, so the belts appear first, in the order plate, gear,
     * science.
     */
    private val plateBelt = Belt(Item.PLATE, 108f, true, true, 0)
    private val gearBelt = Belt(Item.GEAR, 12f, true, false, 1)
    private val scienceBelt = Belt(Item.SCIENCE, 292f, false, true, 2)
    private val belts = arrayOf(gearBelt, plateBelt, scienceBelt)
    /**
     * Inserter steps interleave with each column: assembler at column*4+3, plate inserter at +4,
     * gear inserter at +5, pole at +6. Lab inserters count back from column 5, for example column
     * 5 gives 28 and column 0 gives 43.
     */
    private val inserters = buildList {
        repeat(6) { column ->
            add(Inserter(Factorio.columnX(column) + 24f, 92f, 16f, plateBelt, SLOTS[column], column * 4 + 4))
        }
        // At rest the arm points 16 units down to y 44, inside the assembler (36 to 84). Half a
        // turn brings it to the gear belt at 12, so it carries gears out of the machine.
        repeat(6) { column ->
            add(Inserter(Factorio.columnX(column) + 24f, 28f, 16f, gearBelt, SLOTS[column], column * 4 + 5))
        }
        // A negative reach means the arm rests on the science belt at 292 and swings to 324,
        // inside the lab at 316.
        repeat(6) { column ->
            add(Inserter(Factorio.columnX(column) + 24f, 308f, -16f, scienceBelt, SLOTS[5 - column], (5 - column) * 3 + 28))
        }
    }.toTypedArray()
    /**
     * Each drone loops a three-segment path. A negative begin means it is already partway along at
     * time 0.
     */
    private val drones = arrayOf(
        Drone(floatArrayOf(-40f, 210f, 220f, 30f, 520f, 390f, 920f, 170f), 15.0, -2.0),
        Drone(floatArrayOf(920f, 340f, 640f, 190f, 300f, 430f, -40f, 70f), 19.0, -9.0),
    )

    override fun draw(canvas: Canvas, width: Int, height: Int, time: Double) {
        this.time = time
        canvas.withSave {
            Drawing.cover(canvas, width, height, 880f, 400f)
            canvas.drawRect(0f, 0f, 880f, 400f, background)
            canvas.grid(16, 0.09f)
            canvas.grid(64, 0.18f)

            // Order matters: inserters are drawn after belts and machines so their arms lie on
            // top, and the vignette is drawn last so it darkens everything.
            belts.forEach { canvas.drawBelt(it) }
            for (column in 0 until 6) {
                canvas.drawAssembler(column)
            }
            for (column in 0 until 6) {
                canvas.drawLab(column)
            }
            inserters.forEach { canvas.drawInserter(it) }
            for (column in 0 until 5) {
                canvas.drawPole(Factorio.columnX(column) + 92f, 60f, column * 4 + 6)
                canvas.drawPole(Factorio.columnX(column) + 92f, 340f, (5 - column) * 3 + 29)
            }
            for (column in 0 until 4) {
                // A wire takes the later step of the two poles it joins, so it appears only once
                // both ends exist. For column 0 at the top that is max(6, 10) = 10; at the bottom
                // it is max(44, 41) = 44.
                canvas.drawWire(
                    Factorio.columnX(column) + 92f,
                    60f,
                    max(column * 4 + 6, (column + 1) * 4 + 6),
                )
                canvas.drawWire(
                    Factorio.columnX(column) + 92f,
                    340f,
                    max((5 - column) * 3 + 29, (5 - (column + 1)) * 3 + 29),
                )
            }
            drones.forEach { canvas.drawDrone(it) }
            canvas.drawRect(0f, 0f, 880f, 400f, vignette)
        }
    }

    private fun Canvas.drawBelt(belt: Belt) {
        val at = belt.step.toInt()
        val direction = if (belt.east) 1f else -1f
        val y = belt.y
        val edges = belt.edges
        // Drawn even after the belt has started to fill in, because the ghost fades out while the
        // solid belt fades in.
        ghost(at, beltGhost)?.let { drawLines(edges, it) }
        val amount = built(at)
        if (amount <= 0f) {
            return
        }

        drawRect(0f, y - 8f, 880f, y + 8f, fill(0xD9142840.toInt(), amount))
        drawLines(edges, stroke(0xFFCFE3FF.toInt(), amount, 1.2f))

        // The pattern moves 30 units per second. Taking the fraction of time*30/12 keeps the shift
        // between 0 and 12, and the line overhangs 12 units past each edge so the shift never
        // exposes its ends.
        val cycle = time * 30.0 / 12.0
        val offset = ((cycle - floor(cycle)) * 12.0).toFloat() * direction
        withTranslation(offset, 0f) {
            drawLine(-12f, y, 892f, y, stroke(0xFFF1A240.toInt(), amount * 0.3f, 9f, arrows))
        }

        // There are 80 items 12 units apart, which exactly fills the 960-unit loop. Positions run
        // from -40 to 920, so items enter and leave outside the 880-wide view.
        for (index in 0 until 80) {
            val position = ((time * 30.0 + index * 12.0) % 960.0).toFloat()
            // index % 8 selects a slot. SLOTS never fills slots 2 and 5, so items in those slots
            // fall back to the belt's full flag.
            val worker = belt.workers[index % 8]
            var visibility = if (belt.full) 1f else 0f
            if (worker != null) {
                // On a full belt an item shows until it reaches the inserter that takes it. On an
                // empty belt it shows only after the inserter has dropped it. The blend by
                // built(worker.step) keeps the full-flag default until that inserter exists.
                val waiting = if (belt.full) position < worker.hand else position >= worker.hand
                visibility += ((if (waiting) 1f else 0f) - visibility) * built(worker.step)
            }
            if (visibility <= 0f) {
                continue
            }
            val itemX = if (belt.east) -40f + position else 880f + 40f - position
            withTranslation(itemX, y) {
                drawItem(belt.item, amount * visibility)
            }
        }
    }

    private fun Canvas.drawDrone(drone: Drone) {
        val measure = drone.measure
        // Wraps elapsed time into 0 to 1 per lap, so the drone travels the whole path once every
        // seconds.
        val cycle = (time - drone.begin) / drone.seconds
        val progress = (cycle - floor(cycle)).toFloat()
        val distance = measure.length * progress
        measure.getPosTan(distance, pos, tan)
        // Converts the path tangent into degrees so the body faces its direction of travel.
        val angle = (atan2(tan[1], tan[0]) * 180f / PI).toFloat()
        // The shadow is offset by (16, 22) and drawn before the body so the body covers it.
        withTranslation(pos[0] + 16f, pos[1] + 22f) {
            rotate(angle)
            drawOval(-8f, -5f, 8f, 5f, fill(0x47000000, 1f))
        }
        withTranslation(pos[0], pos[1]) {
            rotate(angle)
            drawRoundRect(-6f, -4.5f, 6f, 4.5f, 2f, 2f, fill(0xFFCFE3FF.toInt(), 1f))
            val arm = stroke(0xFFCFE3FF.toInt(), 1f, 1f)
            drawCircle(-6f, -6f, 3.2f, arm)
            drawCircle(6f, -6f, 3.2f, arm)
            drawCircle(-6f, 6f, 3.2f, arm)
            drawCircle(6f, 6f, 3.2f, arm)
            drawCircle(6f, 0f, 1.6f, fill(0xFFF1A240.toInt(), 1f))
        }
    }

    private fun Canvas.drawInserter(inserter: Inserter) {
        val x = inserter.x
        val step = inserter.step
        val y = inserter.y
        withTranslation(x, y) {
            ghost(step, inserterGhost)?.let { drawRect(inserterBase, it) }
            val amount = built(step)
            if (amount <= 0f) {
                return
            }
            drawRect(inserterBase, fill(0x266EA0E6, amount))
            drawRect(inserterBase, stroke(0xFFCFE3FF.toInt(), amount, 1f))

            // One swing cycle lasts 96/30 = 3.2 seconds. phase shifts each inserter so they do not
            // move in step.
            val cycle = time * 30.0 / 96.0 + inserter.phase
            val fraction = (cycle - floor(cycle)).toFloat()
            var swing = 0f
            // The arm rests until 0.12, swings to 180 degrees by 0.45, holds until 0.62, swings
            // back by 0.95, then rests again. From 0.95 on, swing keeps its initial 0.
            when {
                fraction < 0.12f -> Unit
                fraction < 0.45f -> swing = 180f * Factorio.smooth((fraction - 0.12f) / 0.33f)
                fraction < 0.62f -> swing = 180f
                fraction < 0.95f -> swing = 180f * (1f - Factorio.smooth((fraction - 0.62f) / 0.33f))
            }
            withRotation(swing, 0f, 0f) {
                drawLine(
                    0f,
                    0f,
                    0f,
                    inserter.reach,
                    stroke(0xFFF1A240.toInt(), amount, 2.5f, cap = Paint.Cap.ROUND),
                )
                drawLine(-4f, inserter.reach, 4f, inserter.reach, stroke(0xFFF1A240.toInt(), amount, 2f))
                // The item is carried from the rest position through the outward swing and dropped
                // at 0.47, just after the arm reaches 180 degrees.
                if (fraction < 0.47f) {
                    translate(0f, inserter.reach)
                    drawItem(inserter.belt.item, amount)
                }
            }
            drawCircle(0f, 0f, 2.5f, fill(0xFFCFE3FF.toInt(), amount))
        }
    }

    private fun Canvas.drawItem(item: Item, alpha: Float) {
        when (item) {
            Item.PLATE -> {
                drawRect(-4f, -3f, 4f, 3f, fill(0xFFDDE9F7.toInt(), alpha))
            }
            Item.GEAR -> {
                drawPath(itemGear, fill(0xFFB9C9DC.toInt(), alpha))
                drawCircle(0f, 0f, 1.3f, fill(0xFF0E2238.toInt(), alpha))
            }
            Item.SCIENCE -> {
                drawPath(sciencePack, fill(0xFFF1A240.toInt(), alpha))
            }
        }
    }

    private fun Canvas.drawAssembler(column: Int) {
        // Step 3 for column 0, then every fourth step, leaving room for the two inserters and the
        // pole of each column.
        val at = column * 4 + 3
        val x = Factorio.columnX(column)
        withTranslation(x, 36f) {
            ghost(at, machineGhost)?.let { drawRect(machine, it) }
            ghost(at, gearGhost)?.let { drawPath(machineGear, it) }
            val amount = built(at)
            if (amount <= 0f) {
                return
            }

            drawRect(machine, fill(0x1A6EA0E6, amount))
            drawRect(machine, stroke(0xFFCFE3FF.toInt(), amount, 1.5f))
            drawRect(5f, 5f, 43f, 43f, stroke(0xFFCFE3FF.toInt(), amount * 0.4f, 1f))
            // A small lamp in the corner pulses every 2.4 seconds. The column*0.9 offset keeps the
            // lamps out of sync.
            drawRect(39f, 5f, 44f, 10f, fill(0xFFF1A240.toInt(), amount * pulse(time + column * 0.9, 2.4, 0.3f, 1f)))

            // The gear turns once every 6 seconds around the machine centre (24, 24). The
            // per-column offset staggers the gears.
            val turn = (time + column * 0.7) / 6.0
            val rotation = ((turn - floor(turn)) * 360.0).toFloat()
            rotate(rotation, 24f, 24f)
            drawPath(machineGear, stroke(0xFFCFE3FF.toInt(), amount, 1.4f))
            drawCircle(24f, 24f, 3f, fill(0xFFCFE3FF.toInt(), amount))
        }
    }

    private fun Canvas.drawLab(column: Int) {
        // Labs count back from the right: column 5 is step 27 and column 0 is step 42.
        val at = 27 + (5 - column) * 3
        val x = Factorio.columnX(column)
        withTranslation(x, 316f) {
            ghost(at, machineGhost)?.let { drawPath(lab, it) }
            val amount = built(at)
            if (amount <= 0f) {
                return
            }

            drawPath(lab, fill(0x1A6EA0E6, amount))
            drawPath(lab, stroke(0xFFCFE3FF.toInt(), amount, 1.5f))
            drawCircle(24f, 24f, 13f, stroke(0xFFCFE3FF.toInt(), amount * 0.5f, 1f))
            drawCircle(
                24f,
                24f,
                7f,
                fill(0xFF7DCAED.toInt(), pulse(time + column * 0.8, 3.0, 0.35f, 0.95f) * amount),
            )
        }
    }

    private fun Canvas.drawPole(x: Float, y: Float, at: Int) {
        // Centres an 8 by 8 square on (x, y) using the shared RectF.
        pole.set(x - 4f, y - 4f, x + 4f, y + 4f)
        ghost(at, poleGhost)?.let { drawRect(pole, it) }
        val amount = built(at)
        if (amount <= 0f) {
            return
        }
        drawRect(pole, fill(0x336EA0E6, amount))
        drawRect(pole, stroke(0xFFCFE3FF.toInt(), amount, 1f))
        // The same stroke paint draws both diagonals; no other stroke call comes between them.
        val x0 = stroke(0xFFCFE3FF.toInt(), amount, 0.8f)
        drawLine(pole.left, pole.top, pole.right, pole.bottom, x0)
        drawLine(pole.right, pole.top, pole.left, pole.bottom, x0)
    }

    private fun Canvas.drawWire(x: Float, y: Float, at: Int) {
        val amount = built(at)
        if (amount <= 0f) {
            return
        }
        withTranslation(x, y) {
            drawPath(wire, stroke(0xFFF1A240.toInt(), amount * 0.55f, 1f))
        }
    }

    // How far a build step has progressed, from 0 (not started) to 1 (finished).
    private fun built(at: Int): Float {
        if (!welcome) {
            // For example, step 3 at percent 9 gives (9 - 8) / 2 = 0.5.
            return ((percent - (at * 2 + 2)) / 2f).coerceIn(0f, 1f)
        }
        // In welcome mode step n starts 0.2 + n*0.1 + 0.8 seconds in and eases over 0.45 seconds.
        // The last step, 44, is therefore complete at 5.85 seconds.
        return Factorio.easeOut(((time - (0.2 + at * 0.1) - 0.8) / 0.45).toFloat())
    }

    // Dashed outline of a build step that is not finished yet, or null when it is hidden.
    private fun ghost(at: Int, pattern: DashPathEffect): Paint? {
        // Without welcome the outline fades out exactly as the piece fills in: 1 - built.
        if (!welcome) {
            val amount = 1f - built(at)
            return if (amount > 0f) stroke(0x8C8CBEFF.toInt(), amount, 1f, pattern) else null
        }
        // The outline has a 1.1 second life. It fades in over the first quarter, holds, and fades
        // out over the last quarter, starting at about 0.83 seconds, just after built begins at
        // 0.8 seconds.
        val progress = ((time - (0.2 + at * 0.1)) / 1.1).toFloat()
        val amount = when {
            progress <= 0f || progress >= 1f -> 0f
            progress < 0.25f -> Factorio.easeOut(progress / 0.25f)
            progress < 0.75f -> 1f
            else -> 1f - Factorio.easeOut((progress - 0.75f) / 0.25f)
        }
        return if (amount > 0f) stroke(0x8C8CBEFF.toInt(), amount, 1f, pattern) else null
    }

    private fun fill(color: Int, alpha: Float): Paint {
        // Scales only the alpha byte and keeps RGB. For example, 0xD9 (217) at alpha 0.5 becomes
        // 108. Alpha is clamped, so values outside 0 to 1 are safe to pass.
        fillPaint.color = (((color ushr 24) * alpha.coerceIn(0f, 1f)).toInt() shl 24) or
            (color and 0x00FF_FFFF)
        return fillPaint
    }

    /**
     * Mutates and returns the single shared stroke paint, so every property, including pathEffect
     * and cap, is reset on each call to clear the previous caller's settings.
     */
    private fun stroke(color: Int, alpha: Float, width: Float, effect: DashPathEffect? = null, cap: Paint.Cap = Paint.Cap.BUTT): Paint {
        strokePaint.color = (((color ushr 24) * alpha.coerceIn(0f, 1f)).toInt() shl 24) or
            (color and 0x00FF_FFFF)
        strokePaint.strokeWidth = width
        strokePaint.pathEffect = effect
        strokePaint.strokeCap = cap
        return strokePaint
    }

    private fun Canvas.grid(step: Int, alpha: Float) {
        val paint = stroke(0xFF78AAE6.toInt(), alpha, 0.5f)
        for (x in 0 until 880 step step) {
            drawLine(x + 0.25f, 0f, x + 0.25f, 400f, paint)
        }
        for (y in 0 until 400 step step) {
            drawLine(0f, y + 0.25f, 880f, y + 0.25f, paint)
        }
    }

    private class Belt(val item: Item, val y: Float, val east: Boolean, val full: Boolean, val step: Byte) {
        val edges = floatArrayOf(0f, y - 8f, 880f, y - 8f, 0f, y + 8f, 880f, y + 8f)
        val workers = arrayOfNulls<Inserter>(8)
    }

    private class Inserter(val x: Float, val y: Float, val reach: Float, val belt: Belt, slot: Int, val step: Int) {
        // Distance along the belt at which items pass this inserter.
        val hand = if (belt.east) x + 40f else 920f - x
        /**
         * A fixed pseudo-random phase in [0, 1) derived from position, because x and belt.y are
         * positive.
         */
        val phase = ((x + 23f) * 0.0731 + belt.y * 0.019 + 0.17) % 1.0

        /**
         * Registers this inserter in its belt's slot so drawBelt can hide or reveal items at hand.
         */
        init {
            belt.workers[slot] = this
        }
    }

    private class Drone(path: FloatArray, val seconds: Double, val begin: Double) {
        /**
         * Expects at least eight floats: four x, y points joined by three straight segments into
         * an open path.
         */
        val measure = PathMeasure(Path().apply { moveTo(path[0], path[1]); lineTo(path[2], path[3]); lineTo(path[4], path[5]); lineTo(path[6], path[7]) }, false)
    }

    private enum class Item { PLATE, GEAR, SCIENCE }

    private companion object {
        /**
         * Maps columns 0 to 5 onto belt slots, spreading the inserters across the 8-slot item
         * cycle.
         */
        val SLOTS = intArrayOf(0, 3, 6, 1, 4, 7)
        /**
         * Rises from low to high over the first half of each period and falls back over the second
         * half, easing at both ends with Factorio.smooth.
         */
        fun pulse(value: Double, seconds: Double, low: Float, high: Float): Float {
            val cycle = value / seconds
            val phase = (cycle - floor(cycle)).toFloat()
            return low + (high - low) * if (phase < 0.5f) Factorio.smooth(phase * 2f) else 1f - Factorio.smooth((phase - 0.5f) * 2f)
        }
    }
}
