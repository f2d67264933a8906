package app.alveria.core.game;

/**
 * How the game's process last ended, as Android reported it.
 */
public final class LastRun$Exit {
    public final String description;
    public final int importance;
    public final boolean lowMemoryKillsReported;
    public final int reason;
    public final long rssKb;
    public final int status;
    public final long timestamp;

    /**
     * Every value is stored as given, with nothing checked or converted.
     */
    public LastRun$Exit(int reason, int status, String description, long rssKb, int importance, long timestamp, boolean lowMemoryKillsReported) {
        this.reason = reason;
        this.status = status;
        this.description = description;
        this.rssKb = rssKb;
        this.importance = importance;
        this.timestamp = timestamp;
        this.lowMemoryKillsReported = lowMemoryKillsReported;
    }
}
