package app.alveria.core.stats;

import java.util.Map;

import kotlin.collections.MapsKt;

/** Load of each core, measured between two looks. */
public final class CoreLoad {
    /** Number of cores. */
    public final int cores;

    /** How the kernel measures time, in ticks per second. */
    public final long clockTicks;

    /** When the last look was, in nanoseconds. */
    public Long lastNs;

    public Map<Integer, Long> last;

    public CoreLoad(long clockTicks, int cores) {
        this.cores = cores;
        this.clockTicks = clockTicks;
        // Starts with no earlier readings, and lastNs stays null until a look is recorded.
        this.last = MapsKt.emptyMap();
    }

}
