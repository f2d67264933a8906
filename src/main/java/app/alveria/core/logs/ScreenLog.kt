/*
 * Appends timed lines to a screen log. add stamps text with the seconds since start and does
 * nothing while file is null. crash records a shortened stack trace and falls back to the Paths
 * screen log. Both lock the object, so they never run at once. pump feeds it the screen lines
 * of a descriptor.
 */
package app.alveria.core.logs

import android.os.SystemClock
import android.util.Log
import app.alveria.core.system.Paths
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Locale

// The screen log: lines timed from [start], appended to [file] while it is set.
internal object ScreenLog {
    @Volatile var driver: String? = null
    var start = 0L  // uptime the line times count from
    var file: File? = null

    fun isScreenLine(line: String) = SCREEN_LINES.any(line::startsWith)

    /** Reads [fd] line by line until its end, keeping the screen lines. */
    fun pump(fd: FileDescriptor) = FileInputStream(fd).bufferedReader().forEachLine { if (isScreenLine(it)) add(it) }

    /**
     * Example: an uptime of 12,345 ms with start at 10,000 gives 2.345, written as "   2.3 s".
     */
    @Synchronized
    fun add(text: String) = file?.let { file -> write(file, (SystemClock.uptimeMillis() - start) / 1000.0, text) } ?: Unit

    /** One screen line: `"%6.1f s  <text>"` appended to [file], or `"? s"` when there's no time.
     *  A failed write is only logged. */
    fun write(file: File, at: Double?, text: String) {
        // The "?" form is also six characters before " s", so the text columns line up either way.
        val time = if (at != null) "%6.1f s".format(Locale.ROOT, at) else "     ? s"
        try {
            file.appendText("$time  $text\n")
        } catch (e: Exception) {
            Log.w("AlveRia", "Couldn't write screen.log: $text", e)
        }
    }

    /** Writes the first 30 non-blank lines of a crash's stack trace; with no log set up yet, to
     *  [Paths.screenLog] and without a time. */
    @Synchronized
    fun crash(paths: Paths, thread: Thread, exception: Throwable) {
        // Trace lines are trimmed, blank ones are dropped, at most 30 are kept, and each is
        // indented three spaces under the header.
        val stack = StringWriter().apply { PrintWriter(this).let { exception.printStackTrace(it); it.flush() } }.toString()
            .lines().map(String::trim).filter(String::isNotEmpty).take(30)
        // The property is read once, so the target file and the time both come from the same
        // value.
        val file = file
        write(file ?: paths.screenLog.apply { parentFile?.mkdirs() }, file?.run { (SystemClock.uptimeMillis() - start) / 1000.0 },
            "the app crashed (thread ${thread.name}):\n" + stack.joinToString("\n", transform = "   "::plus))
    }

    val SCREEN_LINES = listOf("buffer ", "screen: ", "frames: ")
}
