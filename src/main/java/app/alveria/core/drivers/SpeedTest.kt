/*
 * Runs the speed test binary once over the first and last resolution scales at or above the game's
 * default, then reads the timing lines in its output back as width, height and milliseconds.
 * measure does the run and the parsing. summary and toJson turn the resulting list into one
 * readable line or a JSON array.
 */
package app.alveria.core.drivers

import android.content.Context
import app.alveria.DisplayScales
import app.alveria.core.system.Paths
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Times the speed test binary at the game's smallest and largest resolution scale.
 */
object SpeedTest {
    /** One timed resolution. */
    data class Measured(val width: Int, val height: Int, val ms: Double) {
        /**
         * Widened to Long before multiplying, so a product past Int's range, such as 50000 by
         * 50000, doesn't overflow.
         */
        val pixels: Long get() = width.toLong() * height
    }

    /** The display scale to play at, and whether light graphics are needed to reach the frame rate. */
    data class Fit(val scale: Int, val light: Boolean)

    /** A straight-line model of drawing time: a fixed part plus a part per megapixel. */
    data class Model(val fixedMs: Double, val msPerMegapixel: Double)


    /** The resolution scales at or above the default one. */
    fun scales(size: DisplayScales): List<Int> =
        size.resolutionScales.filter { it >= size.defaultResolutionScale }

    /** A result line printed by the speed test. */
    val LINE = Regex("""speedtest: (\d+)x(\d+) (\d+) frames in (\d+) ms""")

    fun measure(context: Context, paths: Paths, installed: String, library: Map<String, String>): SpeedTestRun {
        val size = DisplayScales(context)
        // With scales 1, 2 and 3 and a default of 2, this keeps 2 and 3 and times both. distinct
        // makes a single scale be timed once, and no scale at all makes first() throw.
        val resolutions = scales(size)
            // Only the first and the last of those scales are timed.
            .let { listOf(it.first(), it.last()).distinct() }
            .map(size::gameSize)
        paths.driverCheckLog.appendText("── speed test\n")

        // The arguments are the binary's path, then each resolution as WIDTHxHEIGHT, for example
        // 1280x720.
        val startCommand = listOf(
            (if (Route.of(paths, installed, null) == Route.MOBILEGLUES) paths.speedTestSdl else paths.speedTest).path,
        ) + resolutions.map { "${it.first}x${it.second}" }
        // vblank_mode=0 keeps Mesa from waiting for the display between frames.
        val speedTestEnviroment = library + ("vblank_mode" to "0")
        val speedTestRun = Elf.runLogged(paths, installed, startCommand, speedTestEnviroment,
            limitSeconds = 40, alsoFine = ANSWERS)
        // Only the output after the last speed-test marker belongs to this run.
        val measured = LINE.findAll(speedTestRun.output.substringAfterLast("── speed test", speedTestRun.output))
            .map {
                // For "speedtest: 1280x720 300 frames in 4500 ms" this gives 1280, 720 and 15.0 ms a
                // frame.
                Measured(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[4].toDouble() / it.groupValues[3].toInt())
            }
            .toList()
        return SpeedTestRun(measured, speedTestRun.exit, hung = false)
    }

    /** Exit codes that count as a finished speed test run. */
    val ANSWERS = setOf(0)

    /** One line for all measurements, the first one labelled as time per frame. */
    fun summary(measured: List<Measured>): String =
        measured.mapIndexed { i, it -> "%.1f%s at %dx%d".format(Locale.ROOT, it.ms, if (i == 0) " ms a frame" else "", it.width, it.height) }
            .joinToString(", ")

    /** The measurements as JSON: width, height and ms of each. */
    fun toJson(measured: List<Measured>) = JSONArray(measured.map {
        JSONObject().put("width", it.width).put("height", it.height).put("ms", it.ms)
    })
}
