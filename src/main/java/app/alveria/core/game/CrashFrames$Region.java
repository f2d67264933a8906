package app.alveria.core.game;

public final class CrashFrames$Region {
    public final String file;
    public final long end;
    public final long offset;
    public final long start;

    /**
     * An address range from start to end, backed by file at the given offset.
     */
    public CrashFrames$Region(long start, long end, long offset, String file) {
        this.start = start;
        this.end = end;
        this.offset = offset;
        this.file = file;
    }
}
