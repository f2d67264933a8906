/*
 * Paints every on-screen control onto a Canvas. drawAt first offers the control to SpritePainter,
 * and only when that returns Drawn.NONE does it fall back to vector shapes chosen by the control's
 * kind: key cap, flat pad, stick, d-pad, pill or round button. The pressed look is decided once
 * per call and switches the bevel gradient, outline colour and ink together. Key legends go
 * through keyLabel, which prefers a cached path icon from keyIcon and otherwise fits text through
 * letter. All helpers share one set of mutable Paint, Path, RectF and Matrix objects, so calls
 * must not overlap, and each helper overwrites rect, matrix and paint state left by the one
 * before.
 */
package app.alveria.ui.controller

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import androidx.core.graphics.PathParser
import app.alveria.core.controller.DpadDir
import app.alveria.ui.kit.Factorio
import app.alveria.ui.kit.GuiSheet
import dev.alveria.R
import kotlin.math.min

/**
 * Paints the on-screen controls: sprite assets where the sprite painter has them, vector
 * shapes otherwise. Paints, paths, the rect and the matrix are reused across every draw.
 */
class PadPainter(val context: Context, val layout: PadLayout) {

    /** Box mode: handed to the sprite painter, and draws the right stick as a flat pad. */
    var box = false

    /**
     * Shared fill paint. Callers set either a colour or a shader, and reset the shader to null
     * after each shaded draw so that a later solid-colour fill is not tinted by a leftover
     * gradient.
     */
    val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Stroke paint for glyph rings, icon lines and clock marks; round caps and joins keep short
     * strokes and path corners soft at every width.
     */
    val icon = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Outline paint left at the default butt caps and miter joins. brackets switches it to round
     * and puts the defaults back afterwards, so other outlines keep square corners.
     */
    val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /**
     * Centred text, so the x given to letter is the middle of the string. textSize is rewritten by
     * every caller, including the measure-at-100 step in keyLabel.
     */
    val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = context.resources.getFont(R.font.titillium_web_bold)
    }
    val note = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.LEFT
        typeface = context.resources.getFont(R.font.titillium_web_semibold)
        color = 0xD6EDEBE6.toInt()
    }
    val glass = Glass(context)

    /**
     * Bitmap-filtering paint handed to the sheet's frame and slot drawers in panel and toolKey.
     */
    val sprite = Paint(Paint.FILTER_BITMAP_FLAG)

    /**
     * Scratch path, reset and rebuilt by brackets and by each d-pad arrow.
     */
    val path = Path()
    val point = PointF()
    /**
     * Parsed icon paths keyed by KeyIcon; keyIcon adds an entry the first time an icon is drawn
     * and reuses it afterwards.
     */
    val signs = HashMap<KeyIcon, Path>()
    /**
     * The d-pad's vertical bar; bar holds the horizontal one and is unioned into it.
     */
    val cross = Path()
    val bar = Path()
    /**
     * Scratch rectangle. brackets reads it as its input, so drawAt sets it to the selection box
     * right before calling brackets.
     */
    val rect = RectF()
    val matrix = Matrix()

    // Outline width, proportional to the layout frame.
    fun edge() = layout.frame * 0.003f

    // Unit-height gradients; each use maps them onto the shape through the local matrix.
    val bevelIdle = LinearGradient(0f, 0f, 0f, 1f, BEVEL_IDLE, BEVEL_STOPS, Shader.TileMode.CLAMP)
    /**
     * Same stops as the idle bevel, so swapping between the two shaders changes only the colours,
     * not the banding.
     */
    val bevelPressed = LinearGradient(0f, 0f, 0f, 1f, BEVEL_PRESSED, BEVEL_STOPS, Shader.TileMode.CLAMP)

    /**
     * Shading for a stick's well. It pairs three colours with three stops, matching array lengths
     * as LinearGradient requires.
     */
    val wellShade = LinearGradient(
        0f, 0f, 0f, 1f,
        WELL_SHADE,
        WELL_STOPS,
        Shader.TileMode.CLAMP,
    )

    val chipShade = LinearGradient(0f, 0f, 0f, 1f, 0xFFF3AA42.toInt(), 0xFFE08C22.toInt(), Shader.TileMode.CLAMP)

    /**
     * Asked first for every control; a result of Drawn.NONE means it had no asset and the vector
     * shapes must be drawn instead.
     */
    val sprites = SpritePainter(layout)

    /** Selection corners around [rect]. */
    fun brackets(canvas: Canvas) {
        val L = layout
        // Length of each corner arm, 3% of the layout frame.
        val arm = L.frame * 0.030f
        path.reset()

        val r = rect
        // Each entry is a corner point plus signs that point its two arms inward. Top-right uses
        // (-1, 1), so its horizontal arm runs left and its vertical arm runs down.
        val pairs = arrayOf(
            floatArrayOf(r.left, r.top, 1f, 1f),
            floatArrayOf(r.right, r.top, -1f, 1f),
            floatArrayOf(r.left, r.bottom, 1f, -1f),
            floatArrayOf(r.right, r.bottom, -1f, -1f),
        )
        // Each corner starts a new subpath with moveTo, so the four L shapes are not joined by
        // connecting lines.
        for ((x, y, sx, sy) in pairs) {
            path.moveTo(x + sx * arm, y)
            path.lineTo(x, y)
            path.lineTo(x, y + sy * arm)
        }

        // Width of the coloured stroke. At a 1440 px frame this is 7.92, and the dark halo drawn
        // beneath it is 7.92 + 6 = 13.92.
        val w = L.frame * 0.0055f
        stroke.strokeCap = Paint.Cap.ROUND
        stroke.strokeJoin = Paint.Join.ROUND
        stroke.color = 0xAB14100A.toInt()
        // The wider, dark stroke is drawn first and the coloured stroke over it, leaving a dark
        // rim on both sides of the bracket.
        stroke.strokeWidth = w + px(6f)
        canvas.drawPath(path, stroke)
        stroke.color = 0xFFE9982F.toInt()
        stroke.strokeWidth = w
        canvas.drawPath(path, stroke)
        // Restores the stroke paint's defaults so later outlines are not rounded.
        stroke.strokeCap = Paint.Cap.BUTT
        stroke.strokeJoin = Paint.Join.MITER
    }

    /**
     * Resolves centre and radius from the layout and paints without forcing the pressed look. The
     * result is whatever the sprite painter reported, or STILL when vector shapes were used.
     */
    fun draw(canvas: Canvas, c: Control, selected: Boolean, now: Long): Drawn {
        val L = layout
        return drawAt(L.cx(c), L.cy(c), L.radius(c), c.units, now, canvas, c, selected)
    }

    /**
     * Takes centre, radius and units explicitly, so a control can be painted at any position and
     * size without changing its layout. lit forces the pressed look.
     */
    fun drawAt(
        cx: Float,
        cy: Float,
        r: Float,
        units: Float,
        now: Long,
        canvas: Canvas,
        c: Control,
        selected: Boolean,
        lit: Boolean = false,
    ): Drawn {
        val L = layout
        val pill = c.pill
        val kind = c.kind
        val cap = kind.cap
        // Shown pressed when forced, held by a pointer, latched on, or its drawer is open.
        val touched = lit ||
            c.pointers.isNotEmpty() ||
            (c.latch && L.latched.contains(c.id)) ||
            (kind is Kind.Drawer && L.openDrawer === c)

        // Stays STILL for vector fallbacks and is replaced by the sprite painter's result when an
        // asset was drawn.
        var drawn = Drawn.STILL
        if (cap) {
            val asset = sprites.draw(cx, cy, r, units, now, canvas, c, box, touched)
            // No asset: drawKey paints the cap and its label. The marks go in a band whose top is
            // 0.75r above centre. With r = 40 and units = 2, that band starts 30 above cy and has
            // a half-width of 40·2·0.85 = 68.
            if (asset == Drawn.NONE) {
                drawKey(canvas, c, cx, cy, r, touched, units)
                val face = r * 0.75f
                drawKeyMarks(canvas, c, cx, cy - face, r * units * 0.85f, face, if (touched) 0xFF1E1E1E.toInt() else 0xFF80CEF0.toInt())
            } else {
                // Legend over the sprite, sunk a little while pressed.
                val px = if (touched) r * 0.05f else 0f
                // Half-width left for the legend over a sprite cap. With units 1 and r 40 it is (1
                // − 0.43)·40 = 22.8.
                val legend = (units - 0.43f) * r
                val face = r * 0.57f
                // Light ink only over an idle cap that is not marked light; dark ink when pressed
                // or when the control is light.
                val ink = if (!touched && !c.light) 0xFFEDEBE6.toInt() else 0xFF2A2926.toInt()
                keyLabel(canvas, c, cx, cy + px, legend, face, ink, units)
                drawKeyMarks(canvas, c, cx, cy + px - face, legend, face, ink)
                drawn = asset
            }
        } else {
            // Non-cap controls pass the control's own units rather than the units argument.
            val asset = sprites.draw(cx, cy, r, c.units, now, canvas, c, box, touched)
            if (asset != Drawn.NONE) {
                drawn = asset
            } else {
                val trackpad = kind is Kind.Trackpad
                // Trackpads always get the flat pad, and in box mode the right stick does too.
                // With w = 1.75r the pad is 3.5r wide, 2r tall, with corner radius 0.22r.
                if (trackpad || (box && Factorio.isRightStick(kind))) {
                    // Flat rounded pad with nothing on it.
                    val w = r * 1.75f
                    rect.set(cx - w, cy - r, cx + w, cy + r)
                    fill.color = 0xFF242324.toInt()
                    canvas.drawRoundRect(rect, r * 0.22f, r * 0.22f, fill)
                    stroke.color = 0xFF090909.toInt()
                    stroke.strokeWidth = edge() * 1.6f
                    canvas.drawRoundRect(rect, r * 0.22f, r * 0.22f, stroke)
                } else when {
                    kind is Kind.Stick || kind is Kind.KeyStick -> {
                        // Well first, knob on top; while held both follow the recorded touch.
                        val ox = if (touched && !c.originX.isNaN()) c.originX else cx
                        val oy = if (touched && !c.originX.isNaN()) c.originY else cy
                        val kx = if (touched && !c.originX.isNaN()) c.knobX else cx
                        val ky = if (touched && !c.originX.isNaN()) c.knobY else cy
                        // Knob radius is 42% of the well radius.
                        val knob = r * 0.42f
                        run {
                            val top = oy - r
                            val bottom = oy + r
                            val e = edge()
                            // Stretches the unit-height gradient over the circle's diameter and
                            // moves it to the top edge. With oy = 200 and r = 50, gradient y 0
                            // lands at 150 and 1 at 250.
                            matrix.setScale(1f, bottom - top)
                            matrix.postTranslate(0f, top)
                            wellShade.setLocalMatrix(matrix)
                            fill.shader = wellShade
                            canvas.drawCircle(ox, oy, r, fill)
                            fill.shader = null
                            stroke.color = 0xFF2E2623.toInt()
                            stroke.strokeWidth = e * 1.6f
                            canvas.drawCircle(ox, oy, r, stroke)
                        }
                        run {
                            val top = ky - knob
                            val bottom = ky + knob
                            // Both branches only choose the fill shader and the outline colour;
                            // the outline itself is drawn once, after them.
                            if (touched) {
                                val e = edge()
                                matrix.setScale(1f, bottom - top)
                                matrix.postTranslate(0f, top)
                                bevelPressed.setLocalMatrix(matrix)
                                fill.shader = bevelPressed
                                canvas.drawCircle(kx, ky, knob, fill)
                                fill.shader = null
                                stroke.color = 0xFF5C3D12.toInt()
                                stroke.strokeWidth = e
                            } else {
                                val e = edge()
                                matrix.setScale(1f, bottom - top)
                                matrix.postTranslate(0f, top)
                                bevelIdle.setLocalMatrix(matrix)
                                fill.shader = bevelIdle
                                canvas.drawCircle(kx, ky, knob, fill)
                                fill.shader = null
                                stroke.color = 0xFF121112.toInt()
                                stroke.strokeWidth = e
                            }
                        }
                        canvas.drawCircle(kx, ky, knob, stroke)
                        run {
                            val label = c.label
                            val ink = if (touched) 0xFF1E1E1E.toInt() else 0xFF80CEF0.toInt()
                            // The ring is 0.6 of the knob radius. A one-character label is sized
                            // at 0.78 of the knob radius, and a longer one at 0.56 so it fits
                            // inside the ring.
                            icon.color = ink; icon.strokeWidth = knob * 0.10f
                            canvas.drawCircle(kx, ky, knob * 0.60f, icon)
                            letter(
                                canvas,
                                label,
                                kx,
                                ky,
                                if (label.length == 1) knob * 0.78f else knob * 0.56f,
                                ink,
                            )
                        }
                    }

                    kind is Kind.Dpad -> {
                        // One filled cross; each pressed direction repaints its arm on top.
                        val arm = r * 0.36f
                        val corner = arm * 0.30f

                        cross.reset()
                        bar.reset()
                        val vx1 = cx - arm
                        val vy1 = cy - r
                        val vx2 = cx + arm
                        val vy2 = cy + r
                        val hy1 = cy - arm
                        val hy2 = cy + arm
                        cross.addRoundRect(vx1, vy1, vx2, vy2, corner, corner, Path.Direction.CW)
                        bar.addRoundRect(cx - r, hy1, cx + r, hy2, corner, corner, Path.Direction.CW)
                        // The union makes one outline, with no inner lines where the two bars
                        // cross.
                        cross.op(bar, Path.Op.UNION)

                        val e = edge()
                        // The gradient spans the vertical bar's full height, so the horizontal
                        // arms take colour from its middle.
                        val span = vy2 - vy1
                        matrix.setScale(1f, span)
                        matrix.postTranslate(0f, vy1)
                        bevelIdle.setLocalMatrix(matrix)
                        fill.shader = bevelIdle
                        canvas.drawPath(cross, fill)
                        fill.shader = null
                        stroke.color = 0xFF121112.toInt()
                        stroke.strokeWidth = e
                        canvas.drawPath(cross, stroke)
                        // c.dpad is a bitmask; only directions whose bit is set get the pressed
                        // repaint.
                        for (d in DpadDir.ALL) {
                            if ((c.dpad and d.bit.toInt()) == 0) continue
                            // Clipped to the pressed arm, outside the centre square.
                            val reach = r + 1f
                            // The ordinal picks an arm by geometry: 0 is the top, 1 the bottom, 2
                            // the left and 3 the right. DpadDir's declaration order must match
                            // this. reach runs one pixel past the tip so the tip's outline is not
                            // clipped.
                            when (d.ordinal) {
                                0 -> rect.set(vx1, cy - reach, vx2, hy1)
                                1 -> rect.set(vx1, hy2, vx2, cy + reach)
                                2 -> rect.set(cx - reach, hy1, vx1, hy2)
                                3 -> rect.set(vx2, hy1, cx + reach, hy2)
                                else -> throw NoWhenBranchMatchedException()
                            }
                            // Saving the canvas and restoring it in finally keeps the clip from
                            // leaking into later drawing, even if a draw throws.
                            val save = canvas.save()
                            canvas.clipRect(rect)
                            try {
                                val e1 = edge()
                                matrix.setScale(1f, span)
                                matrix.postTranslate(0f, vy1)
                                bevelPressed.setLocalMatrix(matrix)
                                fill.shader = bevelPressed
                                canvas.drawPath(cross, fill)
                                fill.shader = null
                                stroke.color = 0xFF5C3D12.toInt()
                                stroke.strokeWidth = e1
                                canvas.drawPath(cross, stroke)
                            } finally {
                                canvas.restoreToCount(save)
                            }
                        }
                        // Translucent dark dot over the centre square.
                        fill.color = 0x66000000
                        canvas.drawCircle(cx, cy, arm * 0.42f, fill)
                        for (d in DpadDir.ALL) {
                            // Each arrow sits midway between the centre square's edge and the tip.
                            // With r = 100 the arm is 36 and mid is 68, and h = 12.24 puts the tip
                            // at 74.7 and the base at 62.5.
                            val mid = (r + arm) / 2f
                            val h = arm * 0.34f
                            val color = if ((c.dpad and d.bit.toInt()) != 0) 0xFF1E1E1E.toInt() else 0xFF80CEF0.toInt()
                            val tx = mid + h * 0.55f
                            val bx = mid - h * 0.45f
                            // Arrow pointing outwards along the direction.
                            path.reset()
                            path.moveTo(cx + d.dx * tx, cy + d.dy * tx)
                            // (−dy, dx) is perpendicular to the direction, so the two base corners
                            // sit h to either side of the axis.
                            path.lineTo(cx + d.dx * bx - d.dy * h, cy + d.dy * bx + d.dx * h)
                            path.lineTo(cx + d.dx * bx + d.dy * h, cy + d.dy * bx - d.dx * h)
                            path.close()
                            fill.color = color
                            canvas.drawPath(path, fill)
                        }
                    }

                    else -> {
                        val ink = if (touched) 0xFF1E1E1E.toInt() else 0xFF80CEF0.toInt()
                        // Pill: a 4r × 2r rounded rect with corner 0.2r, shaded and outlined like
                        // a round button.
                        if (pill) {
                            val w = r * 2f
                            rect.set(cx - w, cy - r, cx + w, cy + r)
                            val top = rect.top
                            val bottom = rect.bottom
                            if (touched) {
                                val e = edge()
                                matrix.setScale(1f, bottom - top)
                                matrix.postTranslate(0f, top)
                                bevelPressed.setLocalMatrix(matrix)
                                fill.shader = bevelPressed
                                val flag = r * 0.20f
                                canvas.drawRoundRect(rect, flag, flag, fill)
                                fill.shader = null
                                stroke.color = 0xFF5C3D12.toInt()
                                stroke.strokeWidth = e
                                canvas.drawRoundRect(rect, flag, flag, stroke)
                            } else {
                                val e = edge()
                                matrix.setScale(1f, bottom - top)
                                matrix.postTranslate(0f, top)
                                bevelIdle.setLocalMatrix(matrix)
                                fill.shader = bevelIdle
                                val flag = r * 0.20f
                                canvas.drawRoundRect(rect, flag, flag, fill)
                                fill.shader = null
                                stroke.color = 0xFF121112.toInt()
                                stroke.strokeWidth = e
                                canvas.drawRoundRect(rect, flag, flag, stroke)
                            }
                            // Inner outline with the label.
                            val inset = r * 0.32f
                            // Shrinks rect in place for the inner outline. The selection step
                            // later resets rect before using it.
                            rect.inset(inset, inset)
                            icon.color = ink
                            icon.strokeWidth = r * 0.10f
                            canvas.drawRoundRect(rect, r * 0.16f, r * 0.16f, icon)
                            letter(canvas, c.label, cx, cy, r * 0.78f, ink)
                        } else {
                            val top = cy - r
                            val bottom = cy + r
                            if (touched) {
                                val e = edge()
                                matrix.setScale(1f, bottom - top)
                                matrix.postTranslate(0f, top)
                                bevelPressed.setLocalMatrix(matrix)
                                fill.shader = bevelPressed
                                canvas.drawCircle(cx, cy, r, fill)
                                fill.shader = null
                                stroke.color = 0xFF5C3D12.toInt()
                                stroke.strokeWidth = e
                            } else {
                                val e = edge()
                                matrix.setScale(1f, bottom - top)
                                matrix.postTranslate(0f, top)
                                bevelIdle.setLocalMatrix(matrix)
                                fill.shader = bevelIdle
                                canvas.drawCircle(cx, cy, r, fill)
                                fill.shader = null
                                stroke.color = 0xFF121112.toInt()
                                stroke.strokeWidth = e
                            }
                            canvas.drawCircle(cx, cy, r, stroke)
                            val art = c.icon
                            if (art != null) {
                                icon.color = ink
                                icon.strokeWidth = r * 0.10f
                                canvas.drawCircle(cx, cy, r * 0.60f, icon)
                                icon.strokeWidth = r * 0.09f
                                // Icon ordinal 0 draws two overlapping squares and 1 draws three
                                // lines; any other ordinal throws.
                                when (art.ordinal) {
                                    // Two overlapping squares.
                                    0 -> {
                                        val w = r * 0.24f
                                        val neck = w * 1.1f
                                        val venn = w * 0.9f
                                        val d = w * 0.5f
                                        val f = w * 0.4f
                                        // Two rectangles offset diagonally, overlapping in the
                                        // central box from −d..d horizontally and −f..f
                                        // vertically.
                                        rect.set(cx - neck, cy - venn, cx + d, cy + f)
                                        canvas.drawRect(rect, icon)
                                        rect.set(cx - d, cy - f, cx + neck, cy + venn)
                                        canvas.drawRect(rect, icon)
                                    }

                                    // Three horizontal lines.
                                    1 -> {
                                        val w = r * 0.28f
                                        for (i in -1..1) {
                                            val y = cy + i * w * 0.65f
                                            canvas.drawLine(cx - w, y, cx + w, y, icon)
                                        }
                                    }

                                    else -> throw NoWhenBranchMatchedException()
                                }
                            } else {
                                val label = c.label
                                icon.color = ink
                                icon.strokeWidth = r * 0.10f
                                canvas.drawCircle(cx, cy, r * 0.60f, icon)
                                letter(
                                    canvas,
                                    label,
                                    cx,
                                    cy,
                                    if (label.length == 1) r * 0.78f else r * 0.56f,
                                    ink,
                                )
                            }
                        }
                    }
                }
            }
        }
        // Sets rect to the selection box that brackets reads. Caps and trackpads get a box hugging
        // the shape, with width r·(units + 0.15) and height 1.15r. Pills and round controls get a
        // px(20) margin on every side.
        if (selected) {
            val arm = px(20f)
            if (cap || kind is Kind.Trackpad) {
                val w = r * ((if (cap) units else c.units) + 0.15f)
                val h = r * 1.15f
                rect.set(cx - w, cy - h, cx + w, cy + h)
            } else if (pill) {
                val w = r * 2f
                rect.set(cx - w - arm, cy - r - arm, cx + w + arm, cy + r + arm)
            } else {
                rect.set(cx - r - arm, cy - r - arm, cx + r + arm, cy + r + arm)
            }
            brackets(canvas)
        }
        return drawn
    }

    /**
     * The cap's half-width is r·units. With r = 40 and units = 1.5 the cap is 120 × 80 with a
     * corner radius of 10; its label gets a half-width of 0.85·w and a height of 0.75r.
     */
    fun drawKey(canvas: Canvas, c: Control, cx: Float, cy: Float, r: Float, pressed: Boolean, units: Float) {
        val w = r * units
        rect.set(cx - w, cy - r, cx + w, cy + r)
        val top = rect.top
        val bottom = rect.bottom

        // Assigned in both branches, so the shared outline after the if can use them.
        val e: Float
        val bevel: Float
        val edgeColor: Int
        if (pressed) {
            e = edge()
            matrix.setScale(1f, bottom - top)
            matrix.postTranslate(0f, top)
            bevelPressed.setLocalMatrix(matrix)
            fill.shader = bevelPressed
            bevel = r * 0.25f
            canvas.drawRoundRect(rect, bevel, bevel, fill)
            fill.shader = null
            edgeColor = 0xFF5C3D12.toInt()
        } else {
            e = edge()
            matrix.setScale(1f, bottom - top)
            matrix.postTranslate(0f, top)
            bevelIdle.setLocalMatrix(matrix)
            fill.shader = bevelIdle
            bevel = r * 0.25f
            canvas.drawRoundRect(rect, bevel, bevel, fill)
            fill.shader = null
            edgeColor = 0xFF121112.toInt()
        }
        stroke.color = edgeColor
        stroke.strokeWidth = e
        canvas.drawRoundRect(rect, bevel, bevel, stroke)
        keyLabel(
            canvas,
            c,
            cx,
            cy,
            w * 0.85f,
            r * 0.75f,
            if (pressed) 0xFF1E1E1E.toInt() else 0xFF80CEF0.toInt(),
            units,
        )
    }

    /** Latch indicator in the top right corner and long-press clock in the top left, for keys only. */
    fun drawKeyMarks(canvas: Canvas, c: Control, cx: Float, cy: Float, w: Float, h: Float, color: Int) {
        // Only keys carry these marks; every other kind returns at once.
        if (c.kind !is Kind.Key) return

        // Latch bar in the top-right corner: inset 0.26h from the right edge at cx + w, 0.5h wide
        // and 0.2h tall, with ends fully rounded because corner is half the bar height. Here cy is
        // the top of the face, not the centre. With h = 30 the bar is 15 × 6, inset 7.8.
        if (c.latch) {
            val x = cx + w
            val lit = c.latch && layout.latched.contains(c.id)
            val barHeight = h * 0.20f
            val inset = h * 0.26f
            val right = x - inset
            val left = right - h * 0.50f
            val top = cy + inset
            rect.set(left, top, right, top + barHeight)
            fill.color = if (lit) 0xFFFFF4D6.toInt() else 0xFF141312.toInt()
            val corner = barHeight / 2f
            canvas.drawRoundRect(rect, corner, corner, fill)
            // Lit bars get a light fill and a px(2) outline; unlit bars get a dark fill and a
            // one-pixel line just below.
            if (lit) {
                stroke.color = 0x967A440A.toInt()
                stroke.strokeWidth = px(2f)
                canvas.drawRoundRect(rect, corner, corner, stroke)
            } else {
                // Hairline highlight under the unlit indicator.
                fill.color = 0x21FFFFFF
                canvas.drawRect(rect.left + corner, rect.bottom, rect.right - corner, rect.bottom + px(1f), fill)
            }
        }
        // Any long-press duration above zero adds a clock at the top left: a ring of radius 0.17h,
        // inset 0.26h from the face edges, with hands pointing up (0.6 of the radius) and right
        // (0.45).
        if (c.longPressMs > 0) {
            val rr = h * 0.17f
            val gx = cx - w + h * 0.26f + rr
            val gy = cy + h * 0.26f + rr
            icon.color = color
            icon.strokeWidth = rr * 0.32f
            canvas.drawCircle(gx, gy, rr, icon)
            canvas.drawLine(gx, gy, gx, gy - rr * 0.60f, icon)
            canvas.drawLine(gx, gy, gx + rr * 0.45f, gy, icon)
        }
    }

    /** Draws the icon's SVG path data, parsed once and cached, scaled from a 20-unit box to [size]. */
    fun keyIcon(canvas: Canvas, icon: KeyIcon, cx: Float, cy: Float, size: Float, color: Int) {
        // Parsed on first use and reused from signs afterwards; the non-null assertion throws if
        // parsing yields null.
        val p = signs.getOrPut(icon) { PathParser.createPathFromPathData(icon.path)!! }
        val paint = this.icon
        paint.color = color
        paint.strokeWidth = icon.stroke
        val half = size / 2f
        val save = canvas.save()
        canvas.translate(cx - half, cy - half)
        try {
            // Icon paths are drawn in a 20-unit box scaled to size, and icon.stroke is in those
            // units too. With size 36 the scale is 1.8, so a stroke of 1.5 renders 2.7 wide.
            val scale = size / 20f
            canvas.scale(scale, scale)
            canvas.drawPath(p, paint)
        } finally {
            canvas.restoreToCount(save)
        }
    }

    fun keyLabel(canvas: Canvas, c: Control, cx: Float, cy: Float, w: Float, h: Float, color: Int, units: Float) {
        // An explicit key icon wins; otherwise keys look up a sign from their codes, and other
        // kinds have none.
        val sign = c.keyIcon ?: if (c.kind is Kind.Key) KeyNames.sign(c.codes) else null
        if (sign != null) {
            keyIcon(canvas, sign, cx, cy, h * 1.2f, color)
            return
        }
        // Non-keys use their label. Keys without codes ask the layout for one. Keys narrower than
        // 1.5 units use the short form from KeyNames.SHORT when one exists.
        val label = if (c.kind !is Kind.Key) {
            c.label
        } else if (c.codes.isEmpty()) {
            layout.label(c)
        } else if (units < 1.5f) {
            c.legendMain.let { KeyNames.SHORT[it] ?: it }
        } else {
            c.legendMain
        }
        if (label.isEmpty()) return
        // Text is measured at size 100 and shrunk to fit this width.
        val width = w * 2f * 0.82f
        if (c.legendTop.isEmpty()) {
            val size = h * if (label.length == 1) 1.25f else 1.05f
            text.textSize = 100f
            letter(canvas, label, cx, cy, min(size, width * 100f / text.measureText(label)), color)
            return
        }
        // Two rows: the top legend above, the main legend below.
        val top = c.legendTop
        val scaled = width * 100f
        text.textSize = 100f
        val topSize = h * 0.62f
        letter(canvas, top, cx, cy - h * 0.42f, min(topSize, scaled / text.measureText(top)), color)
        val size = h * (if (label.length == 1) 1.25f else 1.05f) * 0.8f
        // Set back to 100 because letter left the top row's size on the paint before the main
        // legend is measured.
        text.textSize = 100f
        letter(canvas, label, cx, cy + h * 0.36f, min(size, scaled / text.measureText(label)), color)
    }

    /**
     * The ascent is negative and the descent positive, so shifting by −(ascent + descent)/2 puts
     * the glyphs' middle on cy. With ascent −74 and descent 20, the baseline lands at cy + 27.
     */
    fun letter(canvas: Canvas, s: String, cx: Float, cy: Float, size: Float, color: Int) {
        text.color = color
        text.textSize = size
        // Vertically centred between ascent and descent.
        canvas.drawText(s, cx, cy - (text.descent() + text.ascent()) * 0.5f, text)
    }

    /**
     * Background behind a tool tray: the sheet's nine-slice frame when there is one,
     * otherwise a plain rounded panel.
     */
    fun panel(canvas: Canvas, g: GuiSheet?, r: RectF, next: Float) {
        // Grows the tray rect by 18% of next when a sheet is given and by 10% without one. In the
        // plain panel the corners are 0.6·pad and the stroke is 0.8·pad wide.
        val pad = next * if (g != null) 0.18f else 0.10f
        rect.set(r.left - pad, r.top - pad, r.right + pad, r.bottom + pad)
        if (g != null) {
            g.frame.draw(canvas, rect, Factorio.dp(context, 8f), sprite)
            return
        }
        fill.color = 0xFF313031.toInt()
        canvas.drawRoundRect(rect, 0.60f * pad, 0.60f * pad, fill)
        stroke.color = 0xFF2E2623.toInt()
        stroke.strokeWidth = pad * 0.8f
        canvas.drawRoundRect(rect, 0.60f * pad, 0.60f * pad, stroke)
    }

    // Sizes given for a 1440 px frame, scaled to the actual frame.
    fun px(f: Float) = f * layout.frame / 1440f

    /**
     * The shadow is set only for this one draw and cleared right after, so other text has none.
     */
    fun shadowedLetter(canvas: Canvas, s: String, cx: Float, cy: Float, size: Float) {
        text.setShadowLayer(px(2f), px(2f), px(3f), 0x96000000.toInt())
        letter(canvas, s, cx, cy, size, 0xFFEDEBE6.toInt())
        text.clearShadowLayer()
    }

    /** A tool button: the sheet's slot sprite for its state, or a bevelled rounded rect. */
    fun toolKey(canvas: Canvas, g: GuiSheet?, r: RectF, touched: Boolean, next: Float) {
        // Copies r so the caller's rect is left unchanged, then insets it by 7% of next on every
        // side.
        rect.set(r)
        rect.inset(next * 0.07f, next * 0.07f)
        if (g != null) {
            // A corner radius of half the height gives the slot sprite capsule ends; slot 1 is the
            // pressed state and slot 0 the idle one.
            val k = rect.height() / 2f
            g.slot[if (touched) 1 else 0].draw(canvas, rect, k, sprite)
            return
        }
        val top = rect.top
        val bottom = rect.bottom
        if (touched) {
            val e = edge()
            matrix.setScale(1f, bottom - top)
            matrix.postTranslate(0f, top)
            bevelPressed.setLocalMatrix(matrix)
            fill.shader = bevelPressed
            val s = 0.05f * next
            canvas.drawRoundRect(rect, s, s, fill)
            fill.shader = null
            stroke.color = 0xFF5C3D12.toInt()
            stroke.strokeWidth = e
            canvas.drawRoundRect(rect, s, s, stroke)
            return
        }
        val e = edge()
        matrix.setScale(1f, bottom - top)
        matrix.postTranslate(0f, top)
        bevelIdle.setLocalMatrix(matrix)
        fill.shader = bevelIdle
        val s = 0.05f * next
        canvas.drawRoundRect(rect, s, s, fill)
        fill.shader = null
        stroke.color = 0xFF121112.toInt()
        stroke.strokeWidth = e
        canvas.drawRoundRect(rect, s, s, stroke)
    }

    companion object {
        /**
         * Four colours for BEVEL_STOPS: the first two are equal, giving a flat band over the top
         * 6%, then a quick step by 9% and a blend down to the bottom.
         */
        @JvmField
        val BEVEL_IDLE = intArrayOf(0xFF6B6A6B.toInt(), 0xFF6B6A6B.toInt(), 0xFF474647.toInt(), 0xFF2B2A2B.toInt())

        @JvmField
        val BEVEL_PRESSED =
            intArrayOf(0xFFF7CC8F.toInt(), 0xFFF7CC8F.toInt(), 0xFFE39C40.toInt(), 0xFFC4802C.toInt())

        /**
         * Shared by both bevels, so each bevel colour array must keep exactly four entries to
         * match.
         */
        @JvmField
        val BEVEL_STOPS = floatArrayOf(0f, 0.06f, 0.09f, 1f)

        @JvmField
        val WELL_SHADE = intArrayOf(0xE0000000.toInt(), 0xA0242324.toInt(), 0xA0242324.toInt())

        @JvmField
        val WELL_STOPS = floatArrayOf(0f, 0.14f, 1f)
    }
}
