/*
 * Renders on-screen controller controls from a SpriteSet. Each control kind (key cap, trackpad,
 * d-pad, named button, stick) is mapped to sprite names that are looked up through getOrLoad. draw
 * works out which sprites to use and where they go, paints any static base frame, and then passes
 * the animated sprite to drawStrip. drawStrip keeps one Move per control key and recomputes the
 * frame from the elapsed time between the caller's now values. The paint, src and dst objects are
 * reused by every draw call.
 */
package app.alveria.ui.controller

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

import app.alveria.core.controller.DpadDir
import app.alveria.core.controller.PadButton
import app.alveria.ui.kit.Factorio

/**
 * Draws a layout control from sprite strips.
 *
 * On a press a move walks along the strip's press frames at the sprite's own
 * fps; a button still held after that shows its hold frame. On release the
 * move plays the release frames, or runs the press frames back when the
 * release came early in the press.
 */
class SpritePainter(val layout: PadLayout) {

    /**
     * Stays null until assigned, and draw returns Drawn.NONE for every control while it is null.
     */
    var sprites: SpriteSet? = null

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val src = Rect()
    private val dst = RectF()

    fun frame(canvas: Canvas, sp: Sprite, fr: Int, cx: Float, cy: Float, controlPx: Float) {
        // Maps sprite pixels to screen pixels so that controlH sprite pixels span controlPx; for
        // example, a controlH of 64 drawn at 128 gives a scale of 2.
        val scale = controlPx / sp.controlH
        val fw = sp.frameW
        val fh = sp.frameH
        // Frames lie side by side in one row, so frame 3 with fw 40 reads columns 120 to 160.
        src.set(fr * fw, 0, (fr + 1) * fw, fh)
        val ax = sp.cx
        val ay = sp.cy
        // Places the sprite's anchor (sp.cx, sp.cy) exactly on (cx, cy), and the rest of the frame
        // extends around it at the same scale.
        dst.set(cx - ax * scale, cy - ay * scale, cx + (fw - ax) * scale, cy + (fh - ay) * scale)
        canvas.drawBitmap(sp.bitmap, src, dst, paint)
    }

    /** Draws a sprite's first frame with its top-left at (x, cy); returns x advanced past it. */
    fun piece(canvas: Canvas, sp: Sprite, x: Float, cy: Float, controlPx: Float): Float {
        val fw = sp.frameW
        val fh = sp.frameH
        src.set(0, 0, fw, fh)
        // For example, fw 30, ratio 60 and controlPx 100 give a width of 50.
        val w = fw / sp.ratio * controlPx
        val h = fh / sp.ratio * controlPx
        dst.set(x, cy, x + w, cy + h)
        canvas.drawBitmap(sp.bitmap, src, dst, paint)
        return x + w
    }

    /**
     * The phase start time (since) and start frame (from) are stored instead of a running counter,
     * so each draw derives the current frame from elapsed time, whatever the frame rate of the
     * calls.
     */
    class Move {
        var down = false
        var since = 0L       // clock time of the event that started this interval
        var from = 0         // strip frame index the interval starts at
        var phase = Phase.REST
        var strip: Sprite? = null
    }

    enum class Phase { REST, PRESS, HELD, UNPRESS, RELEASE }

    val moves = HashMap<Any, Move>()

    /** Draw a strip control, fresh from its input state and the clock. */
    fun drawStrip(canvas: Canvas, key: Any, strip: Sprite, down: Boolean, cx: Float, cy: Float, controlPx: Float, now: Long): Drawn {
        // A key seen for the first time starts in REST at frame 0.
        val move = moves.getOrPut(key) { Move() }
        if (down) {
            // Only a change from up to down restarts the press. The strip is still updated on
            // every held call, so a new d-pad direction swaps the picture without restarting the
            // phase.
            if (!move.down) {
                move.phase = Phase.PRESS
                move.from = 0
                move.since = now
            }
            move.strip = strip
        } else if (move.down) {
            // Released early in the press: run the press frames back from where
            // they got to; otherwise play the release frames.
            val from = move.strip?.let { st ->
                if (move.phase == Phase.PRESS) {
                    (move.from + ((now - move.since) * st.fps / 1000L).toInt())
                        .coerceAtMost(st.press.size - 1)
                } else st.press.size - 1
            } ?: 0
            // from is the press frame reached so far. For example, at 30 fps a release 100 ms into
            // the press gives 0 + 3 = 3, which is below 4, so the animation runs back from 3.
            // After HELD, from is the last press index, so RELEASE plays instead.
            if (move.phase == Phase.PRESS && from < 4) {
                move.phase = Phase.UNPRESS
                move.from = from
                move.since = now
            } else {
                move.phase = Phase.RELEASE
                move.from = 0
                move.since = now
            }
        }
        // This must come after the edge checks above, because they compare against the previous
        // call's state.
        move.down = down

        // While the control is up, the strip that was pressed keeps playing. A recycled bitmap
        // falls back to the strip passed in.
        val s = (if (down) strip else move.strip ?: strip).let { if (it.bitmap.isRecycled) null else it } ?: strip
        // For example, 250 ms at 12 fps gives idx 3.
        val idx = ((now - move.since) * s.fps / 1000L).toInt()
        val running: Boolean
        val fr = when (move.phase) {
            Phase.PRESS -> {
                val f = move.from + idx
                // The last press index is never drawn from press; reaching it switches to HELD and
                // the held frame.
                if (f < s.press.size - 1) { running = true; s.press[f] }
                else { move.phase = Phase.HELD; running = false; s.held }
            }
            // After the last release frame the control settles on frame 0 and REST.
            Phase.RELEASE -> if (idx >= s.release.size) {
                move.phase = Phase.REST; running = false; 0
            } else { running = true; s.release[idx] }
            Phase.UNPRESS -> {
                val f = move.from - idx
                // Indices count down, and reaching 0 shows frame 0 directly rather than press[0].
                if (f <= 0) { move.phase = Phase.REST; running = false; 0 }
                else { running = true; s.press[f] }
            }
            Phase.HELD -> { running = false; s.held }
            Phase.REST -> { running = false; 0 }
        }
        // Phase changes made in the when block above already apply to this frame.
        frame(canvas, s, fr, cx, cy, controlPx)
        return if (running) Drawn.MOVING else Drawn.STILL
    }

    /**
     * Draw `control` centred at (cx, cy), its sprites scaled to twice `px`.
     * `width` picks the key-cap sprite, `active` shows a right stick as a
     * trackpad, `pressed` drives the press animation. Returns what it drew,
     * or Drawn.NONE when a sprite is missing.
     */
    fun draw(cx: Float, cy: Float, px: Float, width: Float, now: Long,
             canvas: Canvas, control: Control, active: Boolean, pressed: Boolean): Drawn {
        val k = control.kind
        val s = sprites ?: return Drawn.NONE

        // Every sprite below is scaled so the control spans h, which is twice px.
        val h = 2 * px
        if (k.cap) {
            val strip = s.getOrLoad(capName(control.light, width)) ?: return Drawn.NONE
            val base = strip.base
            if (base != null) {
                val bp = s.getOrLoad(base)
                if (bp != null) frame(canvas, bp, 0, cx, cy, h)
            }
            return drawStrip(canvas, control, strip, pressed, cx, cy, h, now)
        }
        if (k is Kind.Trackpad) {
            // The "trackpad-k" sprite is preferred, with plain "trackpad" as the fallback.
            val p = s.getOrLoad("trackpad-k") ?: s.getOrLoad("trackpad") ?: return Drawn.NONE
            frame(canvas, p, 0, cx, cy, h)
            return Drawn.STILL
        }
        // An active right stick is drawn as a trackpad
        if (Factorio.isRightStick(k) && active) {
            val p = s.getOrLoad("trackpad") ?: return Drawn.NONE
            frame(canvas, p, 0, cx, cy, h)
            return Drawn.STILL
        }
        // Every kind that is not a stick is handled in this branch.
        if (k !is Kind.Stick && k !is Kind.KeyStick) {
            if (k is Kind.Dpad) {
                val base = s.getOrLoad("dpad-base") ?: return Drawn.NONE
                frame(canvas, base, 0, cx, cy, h)
                // Falls back to the vertical part of the mask, then the last
                // strip drawn, then the up arrow.
                val strip = dpadStrip(control.dpad)?.let(s::getOrLoad)
                    ?: dpadStrip(control.dpad and (DpadDir.UP.bit.toInt() or DpadDir.DOWN.bit.toInt()))?.let(s::getOrLoad)
                    ?: (moves[control]?.strip?.takeIf { !it.bitmap.isRecycled } ?: s.getOrLoad("dpad-up") ?: return Drawn.NONE)
                // The d-pad counts as pressed while any direction bit is set. Because the state is
                // keyed by the control, a change of direction keeps the current phase.
                return drawStrip(canvas, control, strip, control.dpad != 0, cx, cy, h, now)
            }
            // Buttons whose id is missing from STRIPS draw nothing.
            val name = STRIPS[control.id] ?: return Drawn.NONE
            val strip = s.getOrLoad(name) ?: return Drawn.NONE
            val base = strip.base
            if (base != null) {
                val bp = s.getOrLoad(base)
                if (bp != null) frame(canvas, bp, 0, cx, cy, h)
            }
            return drawStrip(canvas, control, strip, pressed, cx, cy, h, now)
        }

        // Stick: while pressed, the base sits under the touch origin and the
        // knob follows the finger.
        val right = Factorio.isRightStick(k)
        val keysStick = k is Kind.KeyStick
        // A KeyStick prefers its own base and falls back to the shared one.
        val base = (if (keysStick) s.getOrLoad("stick-base-k") else null) ?: s.getOrLoad("stick-base") ?: return Drawn.NONE
        val knobFront = when { right -> s.getOrLoad("stick-knob-r"); keysStick -> s.getOrLoad("stick-knob-k"); else -> null }
        val knob = knobFront ?: s.getOrLoad("stick-knob") ?: return Drawn.NONE
        // A NaN originX means there is no touch origin, and then the base and knob both sit at
        // (cx, cy).
        val castAny = pressed && !control.originX.isNaN()
        val bx = if (castAny) control.originX else cx
        val by = if (castAny) control.originY else cy
        frame(canvas, base, 0, bx, by, h)
        // The knob animates while the first matching stick-click button is held
        val button = if (right) PadButton.RIGHT_STICK else PadButton.LEFT_STICK
        // The knob's down state comes from the stick-click button's pointers, not from pressed, so
        // the knob animates only on a stick click.
        val down = layout.shownControls.firstOrNull {
            it.kind.let { k -> k is Kind.Button && k.button == button }
        }?.pointers?.isNotEmpty() ?: false
        val kx = if (castAny) control.knobX else cx
        val ky = if (castAny) control.knobY else cy
        return drawStrip(canvas, control, knob, down, kx, ky, h, now)
    }

    companion object {
        /** button.id -> strip sprite name. */
        val STRIPS = mapOf(
            "A" to "a", "B" to "b", "X" to "x", "Y" to "y",
            "LB" to "lb", "RB" to "rb", "LT" to "lt", "RT" to "rt",
            "VIEW" to "view", "MENU" to "menu", "L3" to "l3", "R3" to "r3",
        )

        /**
         * Each Tool maps to "tool-" plus its lowercased name.
         */
        val TOOL_STRIPS = Tool.entries.associateWith {
            // OPTIONS reuses the ADJUST strip.
            "tool-" + (if (it === Tool.OPTIONS) Tool.ADJUST else it).name.lowercase()
        }

        /** Every rest-cap name, by colour and width. */
        @JvmField
        val CAPS = listOf("slate", "pearl").map { c -> Keys.WIDTHS.map { "kc-$c-${(if (it % 1f == 0f) it.toInt().toString() else it.toString())}" } }

        /** The rest-cap name for a key's width and colour. */
        fun capName(light: Boolean, width: Float): String {
            val caps = CAPS[if (light) 1 else 0]
            var best = 0
            // The nearest width wins, and the strict comparison keeps the earlier index on a tie;
            // with widths 1 and 1.5, a width of 1.25 picks 1.
            for (i in Keys.WIDTHS.indices) if (kotlin.math.abs(Keys.WIDTHS[i] - width) < kotlin.math.abs(Keys.WIDTHS[best] - width)) best = i
            return caps[best]
        }

        /** The d-pad strip name for a mask, or null when no direction is set. */
        fun dpadStrip(dpad: Int): String? {
            // In Kotlin, the infix and binds tighter than !=, so each test reads (dpad and bit) !=
            // 0.
            val u = dpad and DpadDir.UP.bit.toInt() != 0
            val d = dpad and DpadDir.DOWN.bit.toInt() != 0
            val l = dpad and DpadDir.LEFT.bit.toInt() != 0
            val r = dpad and DpadDir.RIGHT.bit.toInt() != 0
            // Diagonals are checked first. Opposite bits resolve in this order, so up plus down
            // gives "dpad-up", and up plus down plus left gives "dpad-up-left".
            return when {
                u && l -> "dpad-up-left"; u && r -> "dpad-up-right"
                d && l -> "dpad-down-left"; d && r -> "dpad-down-right"
                u -> "dpad-up"; d -> "dpad-down"; l -> "dpad-left"; r -> "dpad-right"
                else -> null
            }
        }
    }
}
