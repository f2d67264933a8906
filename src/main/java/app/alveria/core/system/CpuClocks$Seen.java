package app.alveria.core.system;

/** Clock speeds seen so far for one group of cores, in kHz. */
public final class CpuClocks$Seen {
    public final String cores;

    public final long topKhz;

    public long peakKhz;

    public long mostAllowedKhz;

    public long allowedKhz;

    public CpuClocks$Seen(String cores, long topKhz) {
        this.cores = cores;
        this.topKhz = topKhz;
        // allowedKhz starts at Long.MAX_VALUE, above any real reading. peakKhz and mostAllowedKhz
        // start at zero.
        this.allowedKhz = Long.MAX_VALUE;
    }

}
