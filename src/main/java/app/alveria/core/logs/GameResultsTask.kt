package app.alveria.core.logs

import android.graphics.BitmapFactory
import app.alveria.core.game.FrameCounter
import app.alveria.core.saves.Saves
import app.alveria.core.system.Paths
import java.io.File

/**
 * Background work for a game: kind 0 samples the frame rate, any other kind loads a
 * preview picture.
 */
class GameResultsTask(private val paths: Paths, private val kind: Byte) : () -> Any? {

    /**
     * Kind 0 runs until interrupted and returns Unit; other kinds return a bitmap or null.
     */
    override fun invoke(): Any? = when (kind.toInt()) {
        // Every five seconds: wait until the game log shows a loaded map, then record the
        // frames per second between successive samples, until the thread is interrupted.
        0 -> {
            val sampler = FrameCounter(paths.frames)
            var last: FrameCounter.Sample? = null
            var initialised = false
            try {
                while (true) {
                    // Sleeping first means an interrupt during the wait ends the loop at once.
                    Thread.sleep(5000L)
                    if (!initialised) {
                        val log = runCatching { paths.gameLog.readText() }.getOrDefault("")
                        // Once a map is seen the log is no longer read.
                        initialised = GameResults.MAP_LOADED.any { log.contains(it) }
                        continue
                    }
                    // The first sample only gives the numbers to compare the next one with.
                    val now = sampler.sample() ?: continue
                    last?.let {
                        // Pairs where frames or time did not advance are skipped, avoiding a zero
                        // or negative divisor.
                        if (now.frames > it.frames && now.swappedNs > it.swappedNs)
                            synchronized(GameResults.rates) {
                                // Example: 300 frames over 5,000,000,000 ns gives 300 × 1e9 / 5e9
                                // = 60 fps.
                                GameResults.rates.add((now.frames - it.frames) * 1e9f / (now.swappedNs - it.swappedNs))
                            }
                    }
                    last = now
                }
            } catch (e: InterruptedException) {
                // Interrupted: sampling ends.
            }
        }

        // The newest save's preview, or a grass tile when there is none.
        else -> Saves.newest(paths)?.let { Saves.preview(it, 1) }
            ?: BitmapFactory.decodeFile(File(paths.baseGraphics, "terrain/grass-1.png").path)
    }
}
