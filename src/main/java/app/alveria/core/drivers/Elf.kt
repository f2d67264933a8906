/*
 * Picks a graphics driver for this phone, explains that pick, and tunes sprite quality, light
 * graphics and display scale from the driver's stored check and speed records. recommendation
 * ranks the drivers that are usable here and takes the first one whose past records show no
 * failure. why reruns that ranking to turn the drivers skipped ahead of the pick into readable
 * reasons. set uses sprites and the chosen driver's speed samples to write preferences. start,
 * runLogged and note share one driver check log: start opens a section and keeps the log bounded,
 * runLogged slices off what one run appended, and note adds marked lines to it.
 */
package app.alveria.core.drivers

import android.content.Context
import android.system.OsConstants
import app.alveria.DisplayScales
import app.alveria.LauncherActivity
import app.alveria.core.runtime.Program
import app.alveria.core.system.Paths
import app.alveria.core.system.Settings
import org.json.JSONObject
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * Seeks to offset and fills the whole array, so a file shorter than offset plus length ends in
 * readFully's EOFException; the buffer starts at position 0 and reads multi-byte values
 * little-endian.
 */
private fun RandomAccessFile.readLittleEndian(offset: Long, length: Int): ByteBuffer {
    val bytes = ByteArray(length)
    seek(offset)
    readFully(bytes)
    return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
}

/**
 * Holds no instance state: every member is a static companion function working from the Context or
 * Paths it is given.
 */
abstract class Elf {

    companion object {

        // The ELF magic bytes.
        @JvmField
        val MAGIC = byteArrayOf(0x7F, 0x45, 0x4C, 0x46)

        @JvmStatic
        fun note(paths: Paths, message: String) = paths.driverCheckLog.appendText("── $message\n")

        /** What a program run by [runLogged] wrote, and how it exited: null when it had to be killed. */
        data class Logged(val output: String, val exit: Program.Exit?)

        /** The usable drivers made for this GPU and Android version, and the OpenGL ES ones, each
         *  in ranking order. */
        @JvmStatic
        fun line(context: Context): Pair<List<String>, List<String>> {
            // Whether downloads are allowed decides if catalog drivers not yet on the phone may be
            // ranked at all.
            val downloads = Drivers.downloads(context)
            val runtime = Paths(context)
            // Without downloads only drivers already on the phone count: fetched
            // ones or the ones bundled with the app.
            val all = Drivers.listed(context).filter {
                !it.testing && (
                    downloads ||
                        DriverImport.downloaded(runtime, it.id) != null ||
                        DriverImport.bundled(context).any { b -> b.id == it.id }
                    )
            }
                .sortedBy { it.priority }

            // Drivers made for this GPU and Android version.
            val fits = all.filter {
                Catalog.fits(it.gpus, it.androidMin, Gpu.name, Catalog.android)
            }.map { it.id }
            val opengl = all.filter { it.kind == Catalog.Kind.MOBILEGLUES }.map { it.id }
            return fits to opengl
        }

        /** The records kept under this key, by driver id. */
        @JvmStatic
        fun read(context: Context, key: String): JSONObject = DriverRecords(context).read(key)

        @JvmStatic
        fun setOptions(driver: String, options: String, context: Context) =
            DriverRecords(context).setOptions(driver, options)

        @JvmStatic
        fun settings(context: Context, driver: String): Set<String> = DriverRecords(context).settings(driver)

        @JvmStatic
        fun update(context: Context, key: String, change: (JSONObject) -> Unit) =
            DriverRecords(context).update(key, change)

        @JvmStatic
        fun outcome(context: Context, driver: String): Drivers.Outcome? = DriverRecords(context).outcome(driver)

        /** Installs the drivers the app ships that aren't kept yet. Blocking. */
        @JvmStatic
        fun installMissing(context: Context) = DriverImport.installBundled(context)

        /** Which driver this phone would run with, the drivers ranked before it,
         *  and how the speed test compared the first OpenGL ES driver with an
         *  alternative. */
        @JvmStatic
        fun recommendation(context: Context): Recommender {
            val (fits, opengl) = line(context)

            // Vulkan 1.1 or newer.
            val vulkan = context.packageManager.hasSystemFeature("android.hardware.vulkan.version", 4198400)
            val past = Recommender.Past(context)
            val testedPick = opengl.firstOrNull()
            // A null GPU name counts as not Mali.
            val mali = Gpu.name?.contains("Mali", ignoreCase = true) == true
            var alternative: String? = null
            // An alternative to the first OpenGL ES driver is sought only when that driver is not
            // itself listed as fitting this GPU and Android version.
            if (testedPick != null && testedPick !in fits) {
                // The first usable driver that is not an OpenGL ES one; it only
                // counts when it is the phone's own driver or the GPU is a Mali.
                val variants = fits + listOfNotNull(if (vulkan) "phone" else null)
                alternative = variants.firstOrNull {
                    it !in opengl &&
                        DriverRecords(past.context).outcome(it) != Drivers.Outcome.DIDNT_START &&
                        DriverCheck.kept(past.context, it).let { record -> record == null || record.passed } &&
                        !past.failedInGame(it)
                }
                // Parsed as null or (not "phone" and not Mali), so a found driver survives only if
                // it is "phone" or the GPU is a Mali.
                if (alternative == null || alternative != "phone" && !mali) alternative = null
            }
            val speed = if (alternative != null && testedPick != null) alternative to testedPick else null
            // Whether the speed test drew the OpenGL ES driver faster at the
            // largest size it measured.
            val speedFirst = speed?.let { choice ->
                val ours = DriverCheck.kept(context, choice.second)?.speed.orEmpty()
                val rival = DriverCheck.kept(context, choice.first)?.speed.orEmpty()
                val head = ours.maxByOrNull { it.pixels }
                head != null && rival.firstOrNull { it.pixels == head.pixels }?.let { head.ms < it.ms } == true
            } ?: false
            val phone = listOfNotNull(if (vulkan) "phone" else null)
            // distinct keeps each id's first position, so a GLES driver that also fits is placed
            // by whichever group comes first.
            val order = (if (speedFirst) opengl + fits + phone else fits + phone + opengl).distinct()
            // After any other driver failed in a game, only OpenGL ES drivers are tried.
            val candidates = if (order.any { it !in opengl && past.failedInGame(it) }) opengl else order

            // The same three tests as for the alternative: it did not fail to start, its kept
            // check passed or was never run, and it never failed in a game; with none left the
            // pick is "cpu".
            val pick = candidates.firstOrNull {
                DriverRecords(past.context).outcome(it) != Drivers.Outcome.DIDNT_START &&
                    DriverCheck.kept(past.context, it).let { record -> record == null || record.passed } &&
                    !past.failedInGame(it)
            } ?: "cpu"
            // The speed pair is handed on only when the pick is one of its two drivers.
            val shown = if (speed != null && (pick == speed.first || pick == speed.second)) speed else null
            return Recommender(
                pick, order.takeWhile { it != pick },
                shown,
                speedFirst,
                past,
            )
        }

        /** Runs a program with the driver's library path, its output going to the
         *  driver check log. Returns the exit, null when it had to be killed after
         *  the time limit, and what it wrote. */
        @JvmStatic
        fun runLogged(
            runtime: Paths,
            driver: String,
            arguments: List<String>,
            environment: Map<String, String>,
            limitSeconds: Long,
            alsoFine: Set<Int>,
        ): Logged {
            val captured = runtime.driverCheckLog
            // Length in characters before the run, so the later substring holds only this run's
            // output; the log must not be shortened while the program runs.
            val mark = captured.readText().length
            val probe = Program.start(
                runtime, arguments, captured, environment,
                Route.of(runtime, driver, null).libraryPath(runtime, driver), true,
            )
            val exit = if (probe.process.waitFor(limitSeconds, TimeUnit.SECONDS))
                Program.Exit(probe.process.exitValue())
            else null
            // After the time limit the process gets SIGKILL and is waited for, so its output is
            // complete before the log is read.
            if (exit == null) {
                probe.signal(OsConstants.SIGKILL)
                probe.process.waitFor()
            }
            val text = captured.readText().substring(mark)
            when {
                // A timeout is always noted; a normal exit only when its status is not in
                // alsoFine.
                exit == null -> note(runtime, "still drawing after ${limitSeconds} s: stopped")
                exit.status !in alsoFine -> note(runtime, "exited with $exit")
            }
            return Logged(text, exit)
        }

        /** Sets sprite quality, light graphics and display scale for the chosen
         *  driver. With skipScale, values already saved are kept. */
        @JvmStatic
        fun set(
            context: Context,
            light: Boolean,
            skipScale: Boolean,
        ) {
            val settings = Settings(context)
            val driver = Drivers.chosen(context)

            // A linear model of drawing time over pixels, from the speed test.
            var fit: SpeedTest.Fit? = null
            if (!light) {
                val frame = DriverCheck.kept(context, driver)?.speed.orEmpty()
                val frameRate = settings.frameRate
                val faster = frame.maxByOrNull { it.pixels }
                // A straight line through the smallest and largest measured sizes, intercept first
                // and slope second. Example: 500,000 px in 8 ms and 2,000,000 px in 20 ms give a
                // slope of 12 / 1.5 = 8 ms per megapixel and a base of 20 − 16 = 4 ms.
                val size = if (faster == null) null else {
                    val slower = frame.minBy { it.pixels }
                    // With a single measured size the whole time is treated as per-megapixel cost
                    // and the base is zero.
                    if (faster.pixels == slower.pixels) SpeedTest.Model(0.0, faster.ms / (faster.pixels / 1E06))
                    else {
                        var slope = (faster.ms - slower.ms) / ((faster.pixels - slower.pixels) / 1E06)
                        // Negative slopes and bases are clamped to zero, so estimates never fall
                        // as the pixel count grows.
                        if (slope < 0.0) slope = 0.0
                        val base = faster.ms - faster.pixels * slope / 1E06
                        SpeedTest.Model(if (base < 0.0) 0.0 else base, slope)
                    }
                }

                // The first scale whose estimated frame rate is high enough; else
                // the last one, with light graphics.
                if (size != null) {
                    val rig = DisplayScales(context)
                    val sizes = SpeedTest.scales(rig).map { s ->
                        val g = rig.gameSize(s)
                        s to g.first.toLong() * g.second
                    }
                    // With the example model and a frameRate of 60, need is about 107.1: a 1 MP
                    // scale estimates 1000 / 12 ≈ 83 and fails, while 0.5 MP estimates 1000 / 8 =
                    // 125 and is taken.
                    val need = frameRate * 0.5 / 0.28
                    val first = sizes.firstOrNull { (_, pixels) ->
                        1000.0 / (size.msPerMegapixel * pixels / 1E06 + size.fixedMs) >= need
                    }?.first
                    // No scale reaching the target falls back to the last one listed and asks for
                    // light graphics.
                    fit = if (first != null) SpeedTest.Fit(first, false) else SpeedTest.Fit(sizes.last().first, true)
                }
            }

            val quality = sprites(context, driver, light)
            val lightGraphics = light || fit?.light == true

            val prefs = settings.prefs
            val edit = prefs.edit()
            // Only set when absent, to whether a sprite quality was already saved; a full run
            // (skipScale false) then overwrites it with false in the same edit.
            if (!prefs.contains("graphicsChosen")) edit.putBoolean("graphicsChosen", prefs.contains("spriteQuality"))
            if (!skipScale) {
                edit.putBoolean("graphicsChosen", false)
                edit.putString("spriteQuality", quality.id)
            } else if (!prefs.contains("spriteQuality")) edit.putString("spriteQuality", quality.id)
            if (!skipScale || !prefs.contains("lightGraphics")) edit.putBoolean("lightGraphics", lightGraphics)
            edit.apply()

            val shared = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
            // With skipScale a saved display scale is left untouched, and nothing below is
            // written.
            if (skipScale && shared.contains("displayScale")) return
            val fraction = fit?.scale ?: run {
                // Without a measurement the scale follows the screen density.
                val half = context.applicationContext.resources.displayMetrics.densityDpi
                (half / 3f).roundToInt().let { if (it < 115) 100 else it } shl (if (light) 1 else 0)
            }
            val save = shared.edit()
            save.putString("displayResolutionMode", "scaled")
            save.putInt("displayScale", fraction)
            // Whole multiples of 100 use nearest filtering, so 100 or 200 get nearest and 140 gets
            // bilinear.
            save.putString("displayFilteringMode", if (fraction % 100 == 0) "nearest" else "bilinear")
            save.apply()
        }

        private const val SPRITE_DRAWS = 1053.0

        private const val TEXTURE_FLOOR_MB = 600.0

        /** High quality sprites only when the checked free memory has room for
         *  them and the driver is not routed through MobileGlues. */
        @JvmStatic
        fun sprites(context: Context, driver: String, light: Boolean): Settings.SpriteQuality {
            val runtime = Paths(context)
            val entry = Catalog.get(context).find(driver)
            val translated = Route.of(runtime, driver, entry) == Route.MOBILEGLUES

            val record = DriverCheck.kept(context, driver)
            // Zero or negative free memory counts as unknown, which rules out high quality.
            val reserve = record?.availableMb?.takeIf { it > 0 }
            // The measured atlas memory scales the cost.
            val atlasScale = if (record != null && record.atlasMb > 0 && record.atlasOf > 0)
                record.atlasMb.toDouble() / record.atlasOf
            else 1.0
            // Example: with atlasMb 300 of atlasOf 600 the scale is 0.5, so (526.5 + 600) × 1.5 =
            // 1689.75 MB of free memory is needed; with no atlas figures the need is 2479.5 MB.
            val atlazLight = reserve != null && reserve >= (SPRITE_DRAWS * atlasScale + TEXTURE_FLOOR_MB) * 1.5
            return if (!light && !translated && atlazLight) Settings.SpriteQuality.HIGH
                else Settings.SpriteQuality.MEDIUM
        }

        /** Starts a new section of the driver check log for this driver, keeping
         *  the log bounded. Returns the log's new length. */
        @JvmStatic
        fun start(context: Context, paths: Paths, driver: String, summary: String): Int {
            val drawn = paths.driverCheckLog
            val text = if (drawn.exists()) drawn.readText() else ""
            // Bound measured in characters of text.
            val floor = 256 * 1024
            // Too long: keep the tail from the first section that starts in it.
            val start = if (text.length <= floor) text else text.takeLast(floor).let { armed ->
                val m = armed.indexOf("\n── driver: ")
                if (m < 0) "" else armed.substring(m + 1)
            }
            val page = "${start}── driver: ${Drivers.name(context, driver)}, $summary\n"
            drawn.writeText(page)
            // The new length in characters, which matches the kind of mark runLogged takes.
            return page.length
        }

        /** Why the recommended driver is the one chosen, built from the same
         *  numbers as the recommendation. */
        @JvmStatic
        fun why(activity: LauncherActivity): Recommender.Why {
            // A driver the player chose needs no reasons.
            if (Drivers.playerChoice(activity) != null) {
                return Recommender.Why("", true)
            }

            // Recomputed from scratch, so the reasons agree with the recommendation as long as no
            // records changed in between.
            val here = recommendation(activity)
            val past = here.past
            val carried = here.before

            val reasons = mutableListOf<String>()
            for (k in carried) {
                // Only the first matching fault is reported for each driver, in the order failed
                // in a game, did not start, then failed check.
                val fact = when {
                    past.failedInGame(k) -> "${Drivers.name(activity, k)} failed in a game"
                    DriverRecords(past.context).outcome(k) == Drivers.Outcome.DIDNT_START ->
                        "${Drivers.name(activity, k)} didn't start"
                    DriverCheck.kept(past.context, k)?.passed == false ->
                        "${Drivers.name(activity, k)}'s check: ${DriverCheck.kept(activity, k)?.brief}"
                    else -> null
                }
                if (fact != null) reasons += fact
            }
            val showing = here.speed
            val speedNote = if (showing != null) {
                val want = showing.second
                val known = showing.first
                // The speed sentence needs speed records for both drivers of the pair; here.soft
                // picks its wording.
                if (DriverCheck.kept(activity, known)?.speed != null &&
                    DriverCheck.kept(activity, want)?.speed != null
                ) {
                    val head = Drivers.name(activity, want)
                    val tail = Drivers.name(activity, known)
                    if (here.soft) "the speed test drew $head faster than $tail"
                    else "the speed test drew $tail at least as fast as $head"
                } else null
            } else null
            val all = listOfNotNull(speedNote) + reasons
            return Recommender.Why(
                all.ifEmpty { listOf("first in line for this GPU") }.joinToString("; "),
                false,
            )
        }
    }
}
