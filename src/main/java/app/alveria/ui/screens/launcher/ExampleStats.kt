/*
 * Generates moving sample readings for every stat, so the launcher's stat rows can be drawn
 * without real sampling. Each tick appends one value per stat to a rolling 40-entry history and
 * recomputes per-core loads and clock fractions from the cluster layout. rows() turns the selected
 * stats into rows: it adds per-core arrays for cores and clock, and per-cluster GHz for clock. The
 * constructor runs 40 ticks, so every history is full before rows() is first called.
 */
package app.alveria.ui.screens.launcher

import app.alveria.core.stats.Cores
import app.alveria.core.stats.Stat
import app.alveria.core.stats.StatsSampler
import app.alveria.core.stats.StatsSource
import app.alveria.ui.kit.Factorio
import kotlin.math.sin

/**
 * Hand-built example readings that move over time. Uses this phone's core layout when it can be read,
 * otherwise a made-up eight-core one.
 */
class ExampleStats : StatsSource {
    private var stats = Stat.DEFAULT
    /**
     * If reading this phone's layout throws, the fallback is eight cores: four in cluster 0 at
     * 2,000,000 kHz, three in cluster 1 and one in cluster 2, both at 2,850,000 kHz.
     */
    private val phone = runCatching { Factorio.ofThisPhone() }.getOrNull()
        ?: Cores(intArrayOf(0, 0, 0, 0, 1, 1, 1, 2), longArrayOf(2_000_000, 2_000_000, 2_000_000, 2_000_000, 2_850_000, 2_850_000, 2_850_000, 2_850_000))
    /**
     * Every Stat entry gets a history, whether or not it is selected, and the map keeps the
     * entries' declaration order.
     */
    private val histories = Stat.entries.associateWith { ArrayDeque<Float>() }
    private val cores = phone.clusters
    private var loads = FloatArray(cores.size)
    private var clocks = FloatArray(cores.size)
    private var ticks = 0

    init {
        // Fill the histories so the graphs start full.
        repeat(40) { tick(0L) }
    }

    override fun getStats(): List<Stat> = stats

    override fun rows(): List<StatsSampler.Row> = stats.map { stat ->
        val series = histories.getValue(stat).toFloatArray()
        val each = when (stat) { Stat.CORES -> loads; Stat.CLOCK -> clocks; else -> null }
        val note = when (stat) { Stat.RAM -> "3.4G free"; else -> null }
        StatsSampler.Row(stat, series.lastOrNull(), series, stat.top(series, if (stat == Stat.CLOCK) 3f else 8192f), false,
            note, each, if (stat == Stat.CORES || stat == Stat.CLOCK) cores else null,
            if (stat == Stat.CLOCK) (0..cores.max()).map { c ->
                val ix = cores.indices.filter { cores[it] == c }
                val ghz = ix.maxOf { phone.maxKhz[it] } / 1_000_000f
                StatsSampler.Cluster(ix.maxOf { clocks[it] } * ghz, ghz)
            } else null)
    }

    override fun setStats(stats: List<Stat>) { this.stats = stats }

    override fun tick(now: Long) {
        ticks += 1
        val t = ticks.toDouble()
        val slow = sin(t / 5).toFloat()
        val fast = sin(t / 1.7).toFloat()
        // One made-up curve per stat, in declaration order.
        for ((stat, history) in histories) {
            // The curve is picked by ordinal, so reordering Stat entries swaps curves, and a ninth
            // entry throws.
            val value = when (stat.ordinal) {
                // For the first three ticks of every 31, value 0 dips to about 51 while value 1
                // jumps to 31.
                0 -> if (ticks % 31 < 3) 51f + 3f * fast else 60f
                1 -> if (ticks % 31 >= 3) 18f + 2f * fast else 31f
                2 -> 31f + 6f * slow + 2f * fast
                3 -> 74f + 8f * slow
                4 -> 2.8f
                5 -> 2150f + 40f * slow
                6 -> 58f + 9f * slow + 3f * fast
                7 -> 37f + 0.3f * slow
                else -> throw NoWhenBranchMatchedException()
            }
            history.run { addLast(value); while (size > 40) removeFirst() }
        }
        val kinds = cores
        // Cores in the highest cluster idle near 0.7 and the others near 0.25. Each wobbles ±0.12
        // on its own phase and is clamped to 0.03–1.
        loads = FloatArray(kinds.size) { (if (kinds[it] == kinds.max()) 0.7f else 0.25f) + sin(t / 3 + it).toFloat() * 0.12f }.map { it.coerceIn(0.03f, 1f) }.toFloatArray()
        // Cluster 0 holds 0.55 of its top speed, while every other cluster runs at 0.9 ± 0.05.
        clocks = FloatArray(kinds.size) { if (kinds[it] == 0) 0.55f else 0.9f + 0.05f * sin(t / 1.7).toFloat() }
    }
}
