package app.alveria.core.game;

public final class MemoryNeed$Check {
    public final long neededMb;
    public final long mapMb;

    /**
     * neededMb and mapMb are megabytes, kept as given.
     */
    public MemoryNeed$Check(Long availMb, long neededMb, long mapMb) {
        this.neededMb = neededMb;
        this.mapMb = mapMb;
    }
}
