package app.alveria.core.game

import android.content.Context
import app.alveria.core.runtime.Program
import app.alveria.core.runtime.Runtime
import app.alveria.core.system.CpuClocks
import app.alveria.core.system.Paths
import java.io.File
import java.util.concurrent.TimeUnit

// Running the game's benchmark on a save, and reading its results out of Factorio's own log.
object Benchmark {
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
    class Result(val save: String, val runsMs: List<Number>, val clocks: List<CpuClocks.Group>) {
        // best of the runs
        val ups: Double get() = 1_000_000.0 / runsMs.minOf { it.toDouble() }
    }

    /**
     * Runs 5 runs of 1000 updates on [save] with no mods, logged to the benchmark log, and watches
     * the cores' clocks every half second meanwhile. A log with no run throws, with no message.
     */
    fun run(context: Context, save: File): Result {
        val paths = Paths(context)
        Runtime.prepare(context)
        // An empty mod folder, so no mod is loaded.
        val noMods = File(paths.tmp, "no-mods").apply { deleteRecursively(); mkdirs() }
        val game = Program.start(paths, listOf(paths.gameBinary.path, "--config", paths.config.path,
            "--mod-directory", noMods.path, "--benchmark", save.path,
            "--benchmark-ticks", "1000", "--benchmark-runs", "5"), paths.benchmarkLog)
        val seen = LinkedHashMap<String, CpuClocks.Seen>()
        var clocks = CpuClocks.sample(seen)
        while (!game.process.waitFor(500, TimeUnit.MILLISECONDS)) clocks = CpuClocks.sample(seen)
        val runs = runs(paths.benchmarkLog)
        if (runs.isEmpty()) throw IllegalStateException()
        return Result(save.nameWithoutExtension, runs, clocks)
    }
}
