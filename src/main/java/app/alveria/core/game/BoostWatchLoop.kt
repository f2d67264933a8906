/*
 * Builds the body of a watch loop that sleeps 250 ms and feeds each frame sample to rate. About
 * once a second it weighs heat, battery saver and the phone's own booster, then asks need.second
 * whether busy loops should run on the cores in busy. It starts or stops them through BusyCores
 * only when that answer changes, and stops them however the loop exits. restoreMaps builds a
 * callback that refills two maps from saved contents, then runs the listeners and then done.
 */
package app.alveria.core.game

import android.os.PowerManager
import app.alveria.core.logs.ScreenLog
import app.alveria.core.system.BusyCores
import app.alveria.core.system.Settings
import kotlin.math.roundToInt

/**
 * Samples the frame rate every 250 ms and, every fourth sample, lets [need] decide whether the
 * fast cores are kept busy, logging each change and its reason.
 */
fun boostWatchLoop(
    saturation: FrameCounter,
    rate: FrameRate,
    power: PowerManager,
    need: CpuBoost.Need,
    game: Settings,
    busy: IntArray,
): () -> Unit = boost@{
    // 0 means no busy loops are running; otherwise it holds the handle BusyCores.start returned.
    var runner = 0L
    var beats = 0
    try {
        while (true) {
            Thread.sleep(250)
            val stat = saturation.sample()
            rate.add(stat, System.nanoTime())
            if (++beats % 4 == 0) {
                val fps = rate.current.takeIf { it > 0 }
                val hot = power.currentThermalStatus >= PowerManager.THERMAL_STATUS_MODERATE
                val rescued = stat?.phoneBoosts == true
                val ok = !hot && !power.isPowerSaveMode && !rescued
                val boost = need.second(fps, ok)
                if (boost != (runner != 0L)) {
                    // The first true case names the reason, so heat wins over battery saver; at 42
                    // FPS with a frame rate of 60 it reads "42 FPS of 60".
                    val say = when {
                        hot -> "the phone is hot"
                        power.isPowerSaveMode -> "battery saver"
                        rescued -> "the phone's own booster has the game"
                        fps == null -> "no frames"
                        else -> "${fps.roundToInt()} FPS of ${game.frameRate}"
                    }
                    if (boost) {
                        // A 0 handle means the loops failed to start: the watch logs that and
                        // ends, with runner still 0, so finally stops nothing.
                        runner = BusyCores.start(busy).also { if (it == 0L) {
                            ScreenLog.add("keep fast cores awake: its loops didn't start"); return@boost
                        } }
                    } else { BusyCores.stop(runner); runner = 0L }
                    ScreenLog.add("fast cores ${if (boost) "kept awake, cores ${busy.joinToString()}" else "left alone"}: $say")
                }
            }
        }
    } catch (e: InterruptedException) {
        // Interrupted: the watch ends here.
    } finally {
        // However the loop ends, the cores are not kept busy any longer.
        if (runner != 0L) BusyCores.stop(runner)
    }
}

/**
 * Sets two maps back to the given contents, then runs [listeners] and [done].
 */
fun <K, V, L, W> restoreMaps(
    first: LinkedHashMap<K, V>,
    firstContents: LinkedHashMap<K, V>,
    second: LinkedHashMap<L, W>,
    secondContents: LinkedHashMap<L, W>,
    listeners: ArrayList<() -> Unit>,
    done: () -> Unit,
): () -> Unit = {
    first.clear()
    first.putAll(firstContents)
    second.clear()
    second.putAll(secondContents)
    for (listener in listeners) listener()
    done()
}
