/*
 * Runs as a thread's body, sampling frames into FrameRate every quarter second and, on every
 * fourth sample, asking CpuBoost.Need whether busy loops should run, with permission withheld
 * while the phone is hot, in battery saver or boosted by the phone itself. BusyCores hands back a
 * handle kept in loops, where zero means none run; the finally block stops any still running once
 * the thread is interrupted.
 */
package app.alveria.core.game

import android.os.PowerManager

import app.alveria.core.logs.ScreenLog
import app.alveria.core.system.BusyCores
import app.alveria.core.system.Settings

import kotlin.math.roundToInt

// Samples the frame rate four times a second and, once a second, lets
// CpuBoost.Need decide whether busy loops should run on the given cores.
// A hot phone, battery saver or the phone's own booster turn them off.
internal class FastCpuLoop(
    private val counter: FrameCounter,
    private val rate: FrameRate,
    private val manager: PowerManager,
    private val need: CpuBoost.Need,
    private val settings: Settings,
    private val cores: IntArray,
) : () -> Unit {
    override fun invoke() {
        var loops = 0L
        var ticks = 0
        try {
            while (true) {
                Thread.sleep(250)
                val frames = counter.sample()
                rate.add(frames, System.nanoTime())
                // Only ticks 4, 8, 12 and so on, about once a second, go on to decide.
                if (++ticks % 4 != 0) continue
                // A rate of zero or less becomes null, which the reason reports as no frames.
                val fps = rate.current.takeIf { it > 0.0 }
                val hot = manager.currentThermalStatus >= PowerManager.THERMAL_STATUS_MODERATE
                val rivalBoosts = frames?.phoneBoosts == true
                val want = need.second(fps, !hot && !manager.isPowerSaveMode && !rivalBoosts)
                // Nothing is started, stopped or logged while the wanted state already matches the
                // current one.
                if (want == (loops != 0L)) continue
                val reason = when {
                    hot -> "the phone is hot"
                    manager.isPowerSaveMode -> "battery saver"
                    rivalBoosts -> "the phone's own booster has the game"
                    fps == null -> "no frames"
                    else -> "${fps.roundToInt()} FPS of ${settings.frameRate}"
                }
                if (want) {
                    loops = BusyCores.start(cores)
                    // A zero handle means the loops failed to start, and the watch ends without
                    // retrying.
                    if (loops == 0L) {
                        ScreenLog.add("fast CPU: its loops didn't start")
                        return
                    }
                } else {
                    BusyCores.stop(loops)
                    loops = 0L
                }
                ScreenLog.add("fast CPU ${if (want) "on, cores ${cores.joinToString()}" else "off"}: $reason")
            }
        } catch (e: InterruptedException) {
            // interrupted: the watch is over
        } finally {
            if (loops != 0L) BusyCores.stop(loops)
        }
    }
}
