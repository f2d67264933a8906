/*
 * Runs on its own thread, sampling the frame counter into the rate every 250 ms and asking Need
 * once every fourth tick. Busy-core loops are started or stopped through BusyCores only when
 * Need's answer differs from what is held, and each change is logged with its reason. Interrupting
 * the thread ends the loop.
 */
package app.alveria.core.game

import android.os.PowerManager
import app.alveria.core.logs.ScreenLog
import app.alveria.core.system.BusyCores
import app.alveria.core.system.Settings
import kotlin.math.roundToInt

/**
 * The fast-CPU kick's second-by-second loop. The loops are stopped on every exit
 * path.
 */
class CpuWatch(
    private val counter: FrameCounter, private val rate: FrameRate,
    private val manager: PowerManager, private val need: CpuBoost.Need,
    private val settings: Settings, private val cores: IntArray,
) : () -> Unit {
    override fun invoke() {
        // Zero means no loops are held; comparing it with Need's answer detects a change.
        var tokens = 0L
        val tick = 250L
        // Counts ticks; four ticks of 250 ms make one judged second.
        var tenth = 0
        try {
            while (true) {
                Thread.sleep(tick)
                val sample = counter.sample()
                rate.add(sample, System.nanoTime())
                // Four times a second the loop samples and accumulates, once a
                // second it judges.
                if (++tenth % 4 != 0) continue
                // A rate of zero or less is passed as null, so Need resets as it does for no
                // frames.
                val f = rate.current.takeIf { it > 0.0 }
                val hot = manager.currentThermalStatus >= PowerManager.THERMAL_STATUS_MODERATE
                val booster = sample?.phoneBoosts == true
                val on = need.second(f, !hot && !manager.isPowerSaveMode && !booster)
                if (on != (tokens != 0L)) {
                    // The first matching cause wins, so a hot phone is reported even in battery
                    // saver.
                    val reason = when {
                        hot -> "the phone is hot"
                        manager.isPowerSaveMode -> "battery saver"
                        booster -> "the phone's own booster has the game"
                        f == null -> "no frames"
                        else -> "${f.roundToInt()} FPS of ${settings.frameRate}"
                    }
                    if (on) {
                        tokens = BusyCores.start(cores)
                        // A start that spawned nothing ends the watch.
                        if (tokens == 0L) {
                            ScreenLog.add("fast CPU: its loops didn't start")
                            // tokens is still zero here, so the finally block has nothing to stop.
                            break
                        }
                    } else {
                        BusyCores.stop(tokens)
                        tokens = 0L
                    }
                    ScreenLog.add("fast CPU ${if (on) "on, cores ${cores.joinToString()}" else "off"}: $reason")
                }
            }
        } catch (e: InterruptedException) { // the watch was stopped
        } finally { if (tokens != 0L) BusyCores.stop(tokens) }
    }
}
