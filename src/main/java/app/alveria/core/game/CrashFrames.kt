/*
 * log polls Factorio's error file until the symbolized trace is finished, then reads the game
 * process's memory maps. It turns every hex address in the last trace into a library name and an
 * offset within that file, and writes the list to the screen log. region parses one maps line into
 * a Region.
 */
package app.alveria.core.game

import android.os.SystemClock
import app.alveria.core.logs.ScreenLog
import app.alveria.core.runtime.Program
import app.alveria.core.system.readOrEmpty
import java.io.File

/**
 * Names the libraries, and the offsets in them, that the frames of Factorio's crash trace fall in.
 */
object CrashFrames {
    /** A file mapped into the game's memory: its address range, its file offset and its path. */
    class Region(@JvmField val start: Long, @JvmField val end: Long, @JvmField val offset: Long, @JvmField val file: String)

    /**
     * Waits up to five seconds for the crash trace in [errors] to be finished, then logs where
     * its frames are.
     */
    fun log(driver: Program, errors: File) {
        val deadline = SystemClock.elapsedRealtime() + 5000
        var log = errors.readOrEmpty()
        /**
         * Polling stops at the end marker, when the process has exited, or after five seconds,
         * whichever comes first.
         */
        while ("Stack trace logging done" !in log &&
               driver.process.isAlive && SystemClock.elapsedRealtime() < deadline) {
            Thread.sleep(250)
            log = errors.readOrEmpty()
        }
        val maps = File("/proc/${driver.pid}/maps").readOrEmpty()
        /**
         * Only the last trace is used; if there is none, nothing is logged.
         */
        val begun = log.lastIndexOf("Generating symbolized stacktrace").takeIf { it >= 0 } ?: return
        val ended = log.indexOf("Stack trace logging done", begun).let { if (it < 0) log.length else it }
        val framed = maps.lineSequence().mapNotNull(::region).toList()
        val frames = log.substring(begun, ended).lineSequence()
            .mapNotNull(::frame)
            .map { address -> describe(address, framed) }
            .toList()
        if (frames.isNotEmpty()) ScreenLog.add("Factorio crashed in: ${frames.joinToString(" · ")}")
    }

    /** A hexadecimal address in the crash trace. */
    @JvmField
    val ADDRESS = Regex("""0x([0-9a-fA-F]+)""")

    /** The address a line of the crash trace names, or null. */
    fun frame(line: String): Long? = ADDRESS.find(line)?.groupValues?.get(1)?.toLongOrNull(16)

    /** An address as file name and offset in the mapped file, or bare when nothing maps it. */
    fun describe(address: Long, regions: List<Region>): String {
        val hit = regions.firstOrNull { address >= it.start && address < it.end }
        return if (hit == null) "0x${address.toString(16)}"
        else "${hit.file.substringAfterLast('/')}+0x${(address - hit.start + hit.offset).toString(16)}"
    }

    /** One line of the maps file: `<start>-<end> <perms> <offset> <dev> <inode> <path>`. */
    fun region(line: String): Region? {
        // Dropping empty parts absorbs the runs of spaces that pad the columns.
        val fields = line.split(' ').filter { it.isNotEmpty() }
        // Anonymous mappings have no path field, so they are skipped.
        if (fields.size < 6) return null
        val start = fields[0].substringBefore('-').toLongOrNull(16) ?: return null
        val end = fields[0].substringAfter('-').toLongOrNull(16) ?: return null
        val offset = fields[2].toLongOrNull(16) ?: return null
        return Region(start, end, offset, fields[5])
    }
}
