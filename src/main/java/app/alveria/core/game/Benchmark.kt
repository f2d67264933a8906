package app.alveria.core.game

import java.io.File

// Reading the benchmark's results out of Factorio's own log.
internal object Benchmark {
    /**
     * Group 2 holds the milliseconds. Group 1, the update count, is matched but never read.
     */
    private val RUN = Regex("""Performed (\d+) updates in ([0-9.]+) ms""")

    // The milliseconds of every run the log reports; an unreadable log has none.
    internal fun runs(file: File): List<Double> =
        RUN.findAll(runCatching { file.readText() }.getOrDefault("")).map { it.groupValues[2].toDouble() }.toList()

    /**
     * ups needs at least one run, because minOf throws on an empty list. A best run of 500 ms
     * gives 2000.
     */
    class Result(val save: String, val runsMs: List<Number>, val clocks: ArrayList<Any>) {
        // best of the runs
        val ups: Double get() = 1_000_000.0 / runsMs.minOf { it.toDouble() }
    }
}
