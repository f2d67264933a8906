/*
 * Measures the game's frame rate every five seconds on a daemon thread that starts when the object
 * is constructed. FrameCounter readings are paired with the previous one, and each rate is
 * appended to a shared list that readers must lock.
 */
package app.alveria.core.logs

import app.alveria.core.game.FrameCounter
import app.alveria.core.system.Paths
import kotlin.concurrent.thread

class FrameRateSampler(
    val paths: Paths,
) {

    @Throws(InterruptedException::class)
    fun sample() {
        val counter = FrameCounter(paths.frames)
        var prev: FrameCounter.Sample? = null
        while (true) {
            Thread.sleep(5_000)
            val now = counter.sample() ?: continue
            // A pair is used only if both the frame count and the swap time advanced, which skips
            // resets and stalled readings.
            val was = prev?.takeIf { now.frames > it.frames && now.swappedNs > it.swappedNs }
            prev = now
            if (was == null) continue
            // Example: 300 frames over 5×10⁹ ns gives 60 fps.
            val fps = (now.frames - was.frames) * 1e9f / (now.swappedNs - was.swappedNs)
            synchronized(rates) { rates.add(fps) }
        }
    }

    /**
     * Declared before sampling, so the list already exists when the thread starts.
     */
    val rates = ArrayList<Float>()
    val sampling = thread(isDaemon = true, name = "alveria-game-results") { sample() }

    companion object {
        val MAP_LOADED = GameResults.MAP_LOADED
    }

}
