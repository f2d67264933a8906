/*
 * The readings the statistics overlay can show. The order is fixed: StatsSampler, the overlay's
 * drawing and the example readings switch on the ordinal, and Settings stores the ids as a comma
 * list under "overlayStats".
 */
package app.alveria.core.stats

import app.alveria.core.system.Settings
import java.util.Locale
import kotlin.math.roundToInt

/** One reading of the overlay; [label] is drawn after its number. */
enum class Stat(override val id: String, val label: String) : Settings.Stored {
    /** Frames a second. */
    FPS("fps", "FPS"),

    /** The longest recent frame, in milliseconds. */
    FRAME("frame", "ms"),

    /** The game's share of all cores, in percent. */
    CPU("cpu", "CPU"),

    /** The load on each core, in percent; the value is the busiest core. */
    CORES("cores", "Cores"),

    /** Each core's clock; the value is the fastest, in GHz. */
    CLOCK("clock", "GHz"),

    /** The game's memory, in MB, with the phone's free memory beside it. */
    RAM("ram", "RAM"),

    /** The GPU's load, in percent. */
    GPU("gpu", "GPU"),

    /** The battery's temperature, in degrees. */
    TEMP("temp", "°C");

    /**
     * The value a graph's top edge stands for. Percentages end at 100. The clock and memory end at
     * [limit] (the fastest core's maximum, the phone's memory) when it is known; every other
     * reading ends at the highest value in [history], and never below 1.
     */
    fun top(history: FloatArray, limit: Float): Float = when (this) {
        CPU, CORES, GPU -> 100f
        CLOCK, RAM -> if (limit > 0f) limit else maxOf(history.maxOrNull() ?: 0f, 1f)
        else -> maxOf(history.maxOrNull() ?: 0f, 1f)
    }

    companion object {
        /** What the overlay shows until the player picks. */
        @JvmField
        val DEFAULT: List<Stat> = listOf(FPS, CPU, RAM)

        /** MiB to a compact label such as "512M" or "4.0G". */
        @JvmStatic
        fun megabytes(mib: Float): String {
            // From 1000 up, the value is shown in GiB. 1000f gives "1.0G" and 1536f gives "1.5G",
            // while 999.6f rounds to "1000M". Locale.ROOT keeps the decimal point a dot.
            if (mib >= 1000f) return String.format(Locale.ROOT, "%.1fG", mib / 1024f)
            return "${mib.roundToInt()}M"
        }
    }
}
