/*
 * Parses kernel text files: CPU id lists, key/value counters, single-number counters, /proc stat
 * fields, and smaps regions whose Rss is summed for GPU-backed mappings. Unreadable input gives
 * null or an empty result rather than throwing.
 */
package app.alveria.core.system

import java.io.File

/**
 * Parsing helpers for text files exposed by the kernel.
 */
internal object KernelFiles {
    private val SPACES = Regex("\\s+")

    private val GPU_MAPPING = Regex("^(/dev/kgsl-3d|/kgsl-3d|/dev/mali|/dev/dri/|/?dmabuf|anon_inode:dmabuf)")

    /**
     * Whitespace-separated CPU ids from [file], or null when it can't be read.
     * Tokens that aren't integers are skipped.
     */
    fun cpuList(file: File): List<Int>? {
        // A null result means the file could not be read, while a blank file yields an empty list.
        val line = runCatching { file.readText() }.getOrNull() ?: return null
        return line.trim().split(SPACES).mapNotNull { it.toIntOrNull() }
    }

    /** Kernel event counter as key/value lines, blank or malformed lines skipped. */
    @JvmStatic
    fun keyValues(file: File): Map<String, Long> = runCatching {
        file.readLines().mapNotNull { line ->
            val key = line.substringBefore(':', missingDelimiterValue = "").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            // A line such as "pgfault: 1234 kB" gives 1234, and with duplicate keys toMap keeps
            // the last one.
            val value = line.substringAfter(':').trim().substringBefore(' ').toLongOrNull() ?: return@mapNotNull null
            key to value
        }.toMap()
    }.getOrDefault(emptyMap())

    /** A counter file holding exactly one number. An unreadable file stays null rather than reading as zero. */
    @JvmStatic
    fun readLong(file: File): Long? = file.readOrEmpty().trim().toLongOrNull()

    /** The same one-number counter as [readLong]. */
    fun long(file: File): Long? = readLong(file)

    /** Fields of a /proc stat line that follow the command name. */
    @JvmStatic
    fun statFields(line: String): List<String> = line.substringAfterLast(") ", "").split(' ')

    /** Sums the Rss, in kB, of the GPU-backed mappings listed in smaps-style [regions]. */
    @JvmStatic
    fun gpuMappedKb(regions: Sequence<String>): Long {
        var headers = ""
        var devGpu = false
        var mapped = 0L
    
        regions.forEach { line ->
            val endHeader = line.indexOf(' ')
            val arrow = line.indexOf('-')
            // heads like "55a6b0000000-55a6b0021000 rw-p ... /dev/kgsl-3d0"
            if (arrow in 1 until endHeader) {
                // With at most 6 parts, index 5 is the whole path column, and mappings without a
                // path get "" and never match.
                headers = SPACES.split(line, 6).takeIf { it.size > 5 }?.get(5) ?: ""
                // This flag stays set until the next header, so it applies to every Rss line of
                // that region.
                devGpu = headers.contains(GPU_MAPPING)
            } else if (devGpu && line.startsWith("Rss:")) mapped += line.substring(4).trim().substringBefore(' ').toLongOrNull() ?: 0
        }
        return mapped
    }
}
