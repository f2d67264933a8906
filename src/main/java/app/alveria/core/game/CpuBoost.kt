/*
 * refusal checks that a folder holds the game binary and at least one PNG among the entity
 * graphics, at the same relative paths they have in game/. installedVersion applies that check to
 * game/ before reading the version from info.json. replace swaps a new folder into game/, keeping
 * the old one aside until the move succeeds.
 */
package app.alveria.core.game

import android.content.Context
import android.os.PowerManager
import android.util.Log
import app.alveria.core.system.Paths
import app.alveria.core.system.Settings
import org.json.JSONObject
import java.io.File

/**
 * Checks, reads and swaps the imported game folder.
 */
object CpuBoost {
    /** The running watch thread, or null. */
    var watch: Thread? = null

    /**
     * Whether the fast cores should be kept busy, asked once a second. They are kept busy after
     * three seconds in a row below 90 % of [frameRate], and left alone after thirty seconds in a
     * row at it. No frames or a phone that isn't fit for it ([second]'s ok false) leave them
     * alone at once and start the count over.
     */
    class Need(private val frameRate: Int) {
        private var on = false
        private var low = 0
        private var high = 0

        fun second(fps: Float?, ok: Boolean): Boolean {
            if (fps == null || !ok) {
                on = false; low = 0; high = 0
                return false
            }
            if (fps < frameRate * 0.9f) { low++; high = 0 } else { high++; low = 0 }
            if (!on && low >= 3) on = true
            if (on && high >= 30) on = false
            return on
        }
    }

    /** The watch loop: samples the frames and keeps the [cores] busy while [need] says so. */
    fun boost(
        counter: FrameCounter, rate: FrameRate, manager: PowerManager,
        need: Need, settings: Settings, cores: IntArray,
    ) = CpuWatch(counter, rate, manager, need, settings, cores).invoke()

    /** The version in the game's info.json, or null when the game folder is refused or has none. */
    fun installedVersion(context: Context): String? {
        val paths = Paths(context)
        if (refusal(paths, paths.game) != null) return null
        val info = paths.gameInfo
        if (!info.exists()) return null
        return try {
            JSONObject(info.readText()).getString("version")
        } catch (e: Exception) {
            Log.w("AlveRia", "The game's info.json is unreadable: import it again", e)
            null
        }
    }

    /**
     * Why [game] is not the game Factorio would start, or null when it is.
     */
    fun refusal(paths: Paths, game: File): String? {
        // Relative paths let the same check run against any candidate folder, not only game/.
        val binary = paths.gameBinary.relativeTo(paths.game)
        val assets = File(paths.baseGraphics, "entity").relativeTo(paths.game)
        if (!game.resolve(binary).exists()) return "That isn't the Linux arm64 build of Factorio ($binary is missing)"
        // The headless server has no PNG images among the entity graphics.
        val playable = game.resolve(assets).walkTopDown().any { it.isFile && it.extension == "png" }
        if (!playable) return "That's Factorio's headless server, which has no graphics: import the full game."
        return null
    }

    /**
     * Moves [candidate] into `game/`. The game it held is set aside first and put back if that
     * move fails.
     */
    internal fun replace(
        paths: Paths,
        candidate: File,
        mover: (File, File) -> Boolean = { source, target -> source.renameTo(target) },
    ) {
        val from = paths.game
        val replaced = paths.gameReplaced
        // A game left aside by an earlier swap goes back first.
        if (replaced.exists() && !from.exists()) mover(replaced, from)
        if (from.exists()) {
            replaced.deleteRecursively()
            // If the current game can't be set aside, nothing has moved yet and the candidate
            // stays where it was.
            if (!mover(from, replaced)) error("Couldn't move the game into place")
        }
        if (!mover(candidate, from)) {
            if (replaced.exists()) mover(replaced, from)
            error("Couldn't move the game into place")
        }
        // Reached only after the candidate is in place, so the old game is dropped only then.
        replaced.deleteRecursively()
    }
}
