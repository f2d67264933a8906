/*
 * The X server's display scale, kept in its preferences file ("<package>_preferences") under
 * "displayScale", in percent: 100 draws the game at the screen's own size, 200 at half of it.
 * Without a stored scale the X server follows the screen density: a third of the dpi, and 100
 * below 115.
 */
package app.alveria

import android.content.Context
import android.content.SharedPreferences
import kotlin.math.roundToInt

/** The display scales offered, the one chosen, and the game size each gives. */
class DisplayScales(private val context: Context) {
    /** The X server's own preferences. */
    val prefs: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    /** The scale the density gives: 420 dpi gives 140, and 330 dpi gives 100. */
    val defaultResolutionScale: Int
        get() = (context.resources.displayMetrics.densityDpi / 3f).roundToInt().let { if (it < 115) 100 else it }

    /** Native, the default, half and twice the default (the CPU's), smallest first. */
    val resolutionScales: List<Int>
        get() = listOf(100, defaultResolutionScale, 200, defaultResolutionScale * 2).distinct().sorted()

    // The setter's JVM name leaves setResolutionScale to the function below.
    @set:JvmName("putResolutionScale")
    var resolutionScale: Int
        get() = prefs.getInt("displayScale", defaultResolutionScale)
        set(value) { setResolutionScale(value) }

    /** Stores [scale] as a scaled resolution for the X server. */
    fun setResolutionScale(scale: Int) {
        prefs.edit().putString("displayResolutionMode", "scaled").putInt("displayScale", scale).apply()
    }

    /** The game's width and height, landscape, at [scale]: a 2400 × 1080 screen at 200 gives 1200 × 540. */
    fun gameSize(scale: Int): Pair<Int, Int> {
        val metrics = context.resources.displayMetrics
        val long = maxOf(metrics.widthPixels, metrics.heightPixels)
        val short = minOf(metrics.widthPixels, metrics.heightPixels)
        return long * 100 / scale to short * 100 / scale
    }
}
