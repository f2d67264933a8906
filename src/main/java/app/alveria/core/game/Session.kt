package app.alveria.core.game

import android.os.SystemClock
import app.alveria.core.logs.MemoryWatch
import app.alveria.core.runtime.Program
import java.io.IOException

/** The running game and how the last one ended. */
object Session {
    enum class State { STOPPED, RUNNING, PAUSED, QUITTING }

    /** How a game ended, as shown to the player afterwards. */
    class Ending(
        val driver: String,
        val exit: Program.Exit?,
        val noWindow: Boolean,
        val failure: GameEnding.Failure? = null,
        val stage: GameEnding.Stage? = null,
        val closedBy: String? = null,
        val closedForMemory: Boolean = false,
        val gameError: String? = null,
        val spritesLoweredTo: String?
    )

    /** One launch attempt and what is known about it. */
    class Game(
        val program: Program,
        val driver: String,
        /** Test run: its outcome is not recorded for the driver. */
        val testing: Boolean,
        /** The game's memory sampler. */
        val memory: MemoryWatch?
    ) {
        /**
         * These flags are volatile so a change made on one thread is seen on others without a
         * lock.
         */
        @Volatile
        var deviceLost: Boolean = false
        @Volatile
        var crashLogged: Boolean = false
        /** Whether the game opened its window; only then does the driver count as working. */
        @Volatile
        var windowOpened: Boolean = false
        /** Whether quitting this game hung. */
        @Volatile
        var quitHung: Boolean = false
        /** Whether the game had no window. */
        @Volatile
        var noWindow: Boolean = false
        /** When the launch started. */
        val startedAt: Long = SystemClock.elapsedRealtime()
    }

    /**
     * An IOException, so code that catches IOException also catches this.
     */
    class NoOpenGL(message: String) : IOException(message)

}
