package app.alveria.core.game;

/**
 * One counter reading. longestFrameUs is 0 when the file doesn't record it.
 */
public final class FrameCounter$Sample {
    public final long frames;
    public final long longestFrameUs;
    public final boolean phoneBoosts;
    public final long swappedNs;

    public FrameCounter$Sample(long frames, long swappedNs, boolean phoneBoosts, long longestFrameUs) {
        this.frames = frames;
        this.swappedNs = swappedNs;
        this.phoneBoosts = phoneBoosts;
        this.longestFrameUs = longestFrameUs;
    }
}
