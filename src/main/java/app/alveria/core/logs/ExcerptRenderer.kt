/*
 * Renders one Excerpt under its file name. Kind 0 gives the cached excerpt, reread only when the
 * file's size or mtime change; any other kind gives the whole file without trailing whitespace.
 */
package app.alveria.core.logs

import app.alveria.core.system.Paths
import java.io.File

// Renders one Excerpt for a report under a "── name ──" header: kind 0 through the excerpt's
// cache, any other kind as the whole file.
internal class ExcerptRenderer(private val paths: Paths, private val kind: Byte): (Reports.Excerpt) -> String {
    override fun invoke(e: Reports.Excerpt) = when (kind.toInt()) {
        0 -> {
            // Locking on the Excerpt keeps its stamp and its excerpt consistent when several
            // callers render the same log.
            val file = e.log(paths)
            "── ${file.name} ──\n" + synchronized(e) {
                when {
                    // Clearing the stamp makes a file that reappears be read again, even if its
                    // size and time match the old read.
                    !file.exists() -> "(none yet)".also { e.readStamp = null }
                    file.length() == 0L -> "(empty)".also { e.readStamp = null }
                    else -> {
                        // size+mtime identify a version of the file; it's reread only when they change
                        val stamp = file.length() to file.lastModified()
                        if (stamp != e.readStamp) { e.excerpt = e.read(file); e.readStamp = stamp }
                        e.excerpt
                    }
                }
            }
        }
        else -> {
            val file = e.log(paths)
            "── ${file.name} ──\n" + when {
                !file.exists() -> "(none yet)"
                file.length() == 0L -> "(empty)"
                else -> file.readText().trimEnd()
            }
        }
    }
}
