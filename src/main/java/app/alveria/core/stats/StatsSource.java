package app.alveria.core.stats;

import java.util.List;

/** A source of stats that is updated on each tick. */
public interface StatsSource {
    /**
     * Called once per tick with the current time.
     */
    void tick(long time);

    List<StatsSampler.Row> rows();

    void setStats(List<Stat> list);

    List<Stat> getStats();
}
