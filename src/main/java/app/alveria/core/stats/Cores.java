package app.alveria.core.stats;

/** The phone's processor cores, grouped by type. */
public final class Cores {
    /** Core type number for each core. */
    public final int[] clusters;

    /** Fastest speed of each core type, in kHz. */
    public final long[] maxKhz;

    /**
     * Both arrays are kept as given, not copied, so later changes by the caller show here.
     */
    public Cores(int[] clusters, long[] maxKhz) {
        this.clusters = clusters;
        this.maxKhz = maxKhz;
    }

}
