package app.alveria.core.system;

/** Clock speeds of one group of cores, in kHz. */
public final class CpuClocks$Group {
    public final long allowedKhz;

    public final long peakKhz;

    public final long mostAllowedKhz;

    public final String cores;

    public final long topKhz;

    /**
     * The argument order differs from the field order, with peakKhz before allowedKhz, so keep
     * callers in step.
     */
    public CpuClocks$Group(String cores, long peakKhz, long allowedKhz, long mostAllowedKhz, long topKhz) {
        this.cores = cores;
        this.peakKhz = peakKhz;
        this.allowedKhz = allowedKhz;
        this.mostAllowedKhz = mostAllowedKhz;
        this.topKhz = topKhz;
    }

}
