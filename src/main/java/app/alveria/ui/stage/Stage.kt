/*
 * Draws the backdrop as a stack of layers, each holding one Drawing, and animates scene changes by
 * fading the old top layer out while a new one fades in. show picks or lazily loads the drawing,
 * then either retargets the current layer's dim and saturation or pushes a new layer. onDraw reads
 * the eased values from each Layer's Fade records over the same 800 ms span. A Choreographer
 * callback runs only while the view is attached; it prunes finished layers and asks for a redraw
 * only while something eases or a drawing's frame changes. The factory drawing loads once in the
 * background, and wanted and released decide what happens when it arrives.
 */
package app.alveria.ui.stage

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import android.view.View
import app.alveria.LauncherActivity
import app.alveria.core.system.Paths
import app.alveria.core.system.background
import app.alveria.ui.kit.Factorio
import kotlin.math.roundToInt

/**
 * The backdrop view: draws [Drawing]s as layers, cross-fading between scenes and easing each
 * layer's dimming and saturation.
 */
class Stage(activity: LauncherActivity, val paths: Paths) : View(activity), Choreographer.FrameCallback {

    /** What to draw, and where the moving parts ought to be ([dim],[saturate] chase those values). */
    class Wanted(val scene: Stage.Scene, val dim: Float, val saturate: Float)

    /**
     * Created up front; besides being the start screen, it also stands in for the factory when the
     * factory fails to load.
     */
    val welcome = Blueprint(welcome = true)
    val importing = Blueprint(welcome = false)
    /**
     * Null until the background load finishes; from then on it holds either the loaded factory or
     * welcome.
     */
    var factory: Drawing? = null
    /**
     * Stops a second background load from starting while one is pending; nothing sets it back to
     * false, so the load runs at most once per Stage.
     */
    private var loadingFactory = false
    /** The last thing requested, kept so a still-loading scene can show up the moment it is ready. */
    var wanted: Wanted? = null
    /** Once set, a factory that finishes loading afterwards is released instead of shown. */
    var released = false
    /**
     * True only between attach and detach; doFrame checks it so that a callback already queued at
     * detach does nothing and does not repost itself.
     */
    var running = false

    /** What is painted, bottom to top. A replaced layer stays until its fade-out is over. */
    val layers = ArrayList<Layer>()
    /** Last frame tick, so redraws are requested only when a drawing has a new frame to show. */
    var lastTick = -1L

    /**
     * Shared by every saveLayer call; its alpha and colour filter are overwritten for each layer
     * before use.
     */
    private val layerPaint = Paint()
    /** Cached filters for the 32 saturation steps, by step. */
    private val saturations = arrayOfNulls<ColorFilter>(32)

    /** A value easing from [from] to [to], starting at [at]. */
    class Fade(var from: Float, var to: Float, var at: Long)

    /**
     * One drawing on screen, with its own fade-in, optional fade-out and eased dim and saturation.
     * Both Fades start with from equal to to, so nothing moves until show retargets them.
     */
    class Layer(val drawing: Drawing, dim: Float, sat: Float, at: Long) {
        /** 1 leaves the drawing as it is, lower values darken it. */
        var dim = Fade(dim, dim, at)
        /** 0 is grey, 1 is full colour. */
        var saturate = Fade(sat, sat, at)
        // Start of the fade-in; onDraw measures the layer's alpha from here.
        var shownAt = at
        /** When it started fading out, or -1 while it is shown. */
        var hiddenAt = -1L
    }

    init {
        setBackgroundColor(0xFF091726.toInt())
        // Hides the backdrop and everything inside it from accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS)
    }

    override fun doFrame(frameTimeNanos: Long) {
        if (!running) return
        val uptime = SystemClock.uptimeMillis()
        // Drop layers whose fade-out is over; redraw while anything eases or a drawing reaches a new frame.
        var biggest = 0; var animating = false
        // Walks backwards so that removeAt does not shift the indices still to be visited.
        for (i in layers.indices.reversed()) {
            val layer = layers[i]
            // A hidden layer is kept for one full GAME_FADE after hiddenAt and then dropped.
            if (layer.hiddenAt >= 0 && uptime - layer.hiddenAt > GAME_FADE) layers.removeAt(i)
            else {
                // A layer counts as animating during its first 800 ms, for as long as it is
                // hidden, and for 800 ms after its dim or saturation was last retargeted.
                if (uptime - layer.shownAt < GAME_FADE || layer.hiddenAt >= 0 ||
                    uptime - layer.dim.at < GAME_FADE || uptime - layer.saturate.at < GAME_FADE) animating = true
                // The fastest drawing sets how often the picture changes.
                biggest = maxOf(biggest, layer.drawing.fps)
            }
        }
        // Frame index at that rate. For example, 30 fps at uptime 10_050 ms gives 301, and the
        // index stays there until uptime 10_067. With no animated drawing, biggest is 0 and frame
        // is always 0.
        val frame = uptime * biggest / 1000
        // Redraws only when something eases or the frame index moved on, so a still scene costs no
        // draws.
        if (animating || (biggest > 0 && frame != lastTick)) invalidate()
        lastTick = frame
        // Reposts itself every frame; the chain stops only once running is false.
        Choreographer.getInstance().postFrameCallback(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!running) {
            running = true
            // Because lastTick is reset, the first frame after attach always redraws an animated
            // drawing.
            lastTick = -1
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    override fun onDetachedFromWindow() {
        running = false
        // Removes a callback that is still queued so it cannot fire after detach.
        Choreographer.getInstance().removeFrameCallback(this)
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val now = SystemClock.uptimeMillis()
        for (layer in layers) {
            // age is the share of GAME_FADE since the layer was shown: 400 ms in gives 0.5.
            val age = (now - layer.shownAt) / GAME_FADE.toFloat()
            var alpha = Factorio.easeOut(age)
            // A hidden layer's fade-in alpha is multiplied by what remains of its fade-out, so a
            // layer hidden halfway through its fade-in fades out from where it was.
            if (layer.hiddenAt >= 0) alpha *= 1f - Factorio.easeOut((now - layer.hiddenAt) / GAME_FADE.toFloat())
            // Fully transparent layers are skipped without drawing.
            if (alpha <= 0f) continue
            val sat = layer.saturate
            val sval = sat.from + (sat.to - sat.from) * Factorio.easeOut((now - sat.at) / GAME_FADE.toFloat())
            // Quantised to 32 steps so the filters can be cached: 0.5 gives step 16, and 1 gives
            // 32, which means no filter at all.
            val saturation = (sval * 32f).roundToInt().coerceIn(0, saturations.size)
            val filter = if (saturation >= 32) null else
                saturations[saturation] ?: ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(saturation / 32f) })
                    .also { saturations[saturation] = it }
            // An offscreen layer is needed only for partial alpha or a colour filter; an opaque,
            // full-colour layer draws straight onto the canvas.
            val layered = alpha < 1f || filter != null
            if (layered) {
                layerPaint.alpha = (alpha * 255f).toInt()
                layerPaint.colorFilter = filter
                canvas.saveLayer(null, layerPaint)
            }
            // The drawing gets the view size and the seconds since born. show sets born only once,
            // so the drawing's own clock keeps running when it returns.
            layer.drawing.draw(canvas, width, height, (now - layer.drawing.born) / 1000.0)
            val dim = layer.dim
            val darkness = dim.from + (dim.to - dim.from) * Factorio.easeOut((now - dim.at) / GAME_FADE.toFloat())
            // Fills black with alpha (1 - darkness): darkness 0.75 gives alpha 63, darkening the
            // drawing by about a quarter. The fill is inside the saved layer, so it fades along
            // with the layer.
            if (darkness < 1f) canvas.drawColor(((1f - darkness) * 255f).toInt() shl 24)
            if (layered) canvas.restore()
        }
    }

    /**
     * Show a scene, animating from whatever is on now; [dim] is where the screen ends up and [saturate] its
     * colourfulness (1 full colour, 0 fully desaturated).
     */
    fun show(scene: Scene, dim: Float, saturate: Float) {
        // Recorded first, so a pending factory load shows the latest request and not the one that
        // started it.
        wanted = Wanted(scene, dim, saturate)
        val drawing = when (scene) {
            Scene.WELCOME -> welcome
            Scene.IMPORT -> importing
            // Until the factory exists, show returns without touching the layers, so whatever is
            // on screen stays.
            Scene.FACTORY -> factory ?: run {
                // The factory loads in the background once; the last wanted scene is shown when it is ready.
                if (!loadingFactory) {
                    loadingFactory = true
                    background("stage", {
                        Factory(paths.baseGraphics)
                    }) { result ->
                        result.onFailure { Log.w(TAG, "The factory can't be drawn: $it") }
                        val loaded = result.getOrNull()
                        // Once the stage is released, the newly loaded factory is freed instead of
                        // kept.
                        if (released) loaded?.release()
                        else {
                            // A failed load leaves loaded null, so welcome stands in for the
                            // factory from then on.
                            factory = loaded ?: welcome
                            // Shown only if the factory is still the last thing asked for. This
                            // nested show finds factory set and goes on to the layer code.
                            wanted?.let { if (it.scene == Scene.FACTORY) show(it.scene, it.dim, it.saturate) }
                        }
                    }
                }
                return
            }
        }
        val now = SystemClock.uptimeMillis()
        // Only a layer that is still shown counts as the current one.
        val current = layers.lastOrNull()?.takeIf { it.hiddenAt < 0 }
        // The same drawing is already on top: retarget its easing instead of fading it in again.
        if (current?.drawing === drawing) {
            val dimE = current.dim
            val satE = current.saturate
            if (dimE.to != dim || satE.to != saturate) {
                // from becomes the value on screen right now, so the new ease starts there with no
                // jump. For example, easing from 1 to 0.5 and standing halfway gives from = 0.75
                // before to takes the new target.
                dimE.from += (dimE.to - dimE.from) * Factorio.easeOut((now - dimE.at) / GAME_FADE.toFloat())
                dimE.to = dim; dimE.at = now
                satE.from += (satE.to - satE.from) * Factorio.easeOut((now - satE.at) / GAME_FADE.toFloat())
                satE.to = saturate; satE.at = now
            }
            return
        }
        // The old top layer starts fading out; it stays in layers until doFrame drops it.
        current?.hiddenAt = now
        // A drawing is on at most one layer: drop an older one that is still fading out.
        layers.removeAll { it.drawing === drawing }
        // The new layer goes on top, so it is drawn last.
        layers += Layer(drawing, dim, saturate, now)
        // born is set only the first time a drawing is shown; a negative born marks a drawing
        // never shown.
        if (drawing.born < 0) drawing.born = now
        // Starts drawing now instead of waiting for doFrame to notice the change.
        invalidate()
    }

    enum class Scene {
        /** The start screen. */
        WELCOME,
        /** Installing a base. */
        IMPORT,
        /** The factory, loaded in the background. */
        FACTORY
    }

    private companion object {
        /**
         * Length in milliseconds of every fade: fade-in, fade-out, dim and saturation.
         */
        const val GAME_FADE = 800L

        const val TAG = "AlveRia"
    }
}
