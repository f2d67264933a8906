/*
 * Picks the sysfs counter that reports GPU busy percentage on this device and pairs that file with
 * the parser for its format. find tries fixed driver paths in order, then any devfreq device named
 * like gpu or kgsl. It keeps the first file whose current contents parse.
 */
package app.alveria.core.stats

import app.alveria.core.system.readOrEmpty
import java.io.File

/**
 * A GPU busy-percent source: the file to read and the parser for its
 * contents. Adreno exposes `gpu_busy_percentage` (a percent) and `gpubusy`
 * ("busy total", converted by the parser); Mali and others expose their own
 * files; `devfreq` devices matching [GPU_DEVICE] are read from their `load`
 * file as a percent.
 */
class GpuLoad(
    val file: File,
    val parse: (String) -> Float?,
) {
    companion object {
        private val GPU_DEVICE = Regex("gpu|kgsl", RegexOption.IGNORE_CASE)
        /**
         * Takes an optional run of leading whitespace, then an integer or decimal. "87 %" gives
         * 87; text starting with a sign or a letter does not match.
         */
        private val LEADING = Regex("""^\s*(\d+(?:\.\d+)?)""")

        /** The leading number of the text, if it lies within 0–100. */
        internal fun percent(s: String): Float? =
            LEADING.find(s)?.groupValues?.get(1)?.toFloatOrNull()
                ?.takeIf { it in 0f..100f }

        /** "busy total" as busy's percentage of total. */
        internal fun busyOfTotal(s: String): Float? {
            // Example: "300 1200" splits into busy 300 and total 1200, giving 25.
            val parts = s.trim().split(Regex("\\s+"))
            val busy = parts.getOrNull(0)?.toFloatOrNull() ?: return null
            val total = parts.getOrNull(1)?.toFloatOrNull() ?: return null
            // A total of zero or less yields null instead of dividing by it.
            if (total <= 0f) return null
            return busy * 100f / total
        }

        /** First source that parses, or null on a device with no GPU counters. */
        fun find(): GpuLoad? {
            // When /sys/class/devfreq is missing, listFiles returns null and orEmpty adds no
            // candidates.
            val candidates = listOf(
                File("/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage") to ::percent,
                File("/sys/class/kgsl/kgsl-3d0/gpubusy") to ::busyOfTotal,
                File("/sys/class/misc/mali0/device/utilization") to ::percent,
                File("/sys/kernel/gpu/gpu_busy") to ::percent,
            ) + (File("/sys/class/devfreq").listFiles().orEmpty()
                .filter { GPU_DEVICE.containsMatchIn(it.name) }
                .map { File(it, "load") to ::percent })
            // List order sets priority, and a file whose text doesn't parse is skipped.
            return candidates.firstNotNullOfOrNull { (file, parse) ->
                GpuLoad(file, parse).takeIf { parse(file.readOrEmpty()) != null }
            }
        }
    }
}
