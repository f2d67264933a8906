package app.alveria.core.stats;

import kotlin.collections.ArrayDeque;

/** CPU use over time, kept as recent samples. */
public final class CpuUse {

    /** How the kernel measures time, in ticks per second. */
    public final long clockTicks;

    /** Number of cores. */
    public final int cores;

    /** Recent readings, oldest first. */
    public final ArrayDeque samples;

    public CpuUse(long clockTicks, int cores) {
        this.clockTicks = clockTicks;
        this.cores = cores;
        // Starts with no samples.
        this.samples = new ArrayDeque();
    }

}
