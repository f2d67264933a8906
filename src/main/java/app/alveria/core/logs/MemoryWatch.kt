/*
 * Polls the game log every five seconds on a daemon thread and forwards the newest memory figure
 * found by PROGRESS to the game's handler. A figure is forwarded only when it differs from the
 * last one sent.
 */
package app.alveria.core.logs

import app.alveria.core.runtime.Program
import app.alveria.core.system.Paths
import java.io.File
import kotlin.concurrent.thread

class MemoryWatch(
    val paths: Paths,
    val game: Program,
) {

    @Volatile
    var last: String? = null

    init {
        thread(isDaemon = true, name = "alveria-game-memory") {
            val log = File(paths.factorioLog(game.direct))
            // Stops once interrupted or once the game's top process is no longer alive.
            while (!Thread.currentThread().isInterrupted && game.top.isAlive) {
                runCatching {
                    // The whole log is reread on each pass, and the value kept is PROGRESS's first
                    // group from the last matching line.
                    val memory = log.useLines { lines ->
                        lines.map(PROGRESS::find)
                            .lastOrNull { it != null }
                            ?.groupValues
                            ?.get(1)
                    }
                    if (memory != null && memory != last) {
                        last = memory
                        game.handler.obtainMessage(Program.MEMORY_USED, memory).sendToTarget()
                    }
                    Thread.sleep(5_000)
                }.onFailure {
                    // An interrupted sleep is swallowed, while any other failure is rethrown and
                    // ends the thread.
                    if (it !is InterruptedException) throw it
                }
            }
        }
    }

}
