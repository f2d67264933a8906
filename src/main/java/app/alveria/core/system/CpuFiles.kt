/*
 * Reads the CPU's layout from /sys: which cluster each core belongs to and how fast it runs, and
 * which cores are faster than the slowest cluster; also one thread's CPU time and core from its
 * /proc stat line, single-number files, and the nearest of a list of choices.
 */
package app.alveria.core.system

import android.system.Os
import android.system.OsConstants

import app.alveria.core.stats.Cores

import java.io.File
import java.io.FileFilter

import kotlin.math.abs

fun fastCores(folder: File = File("/sys/devices/system/cpu/cpufreq")): IntArray {
    val policies = folder.listFiles(FileFilter { it.isDirectory }) ?: emptyArray()
    val frequencies = policies.mapNotNull { dir ->
        val clock = runCatching { File(dir, "cpuinfo_max_freq").readText().trim().toLong() }.getOrNull()
        val cores = runCatching { File(dir, "related_cpus").readText().trim() }.getOrNull()
            ?.let { text -> Regex("").split(text).mapNotNull { it.toIntOrNull() } }
        if (clock != null && cores != null && cores.isNotEmpty()) clock to cores else null
    }
    val slowest = frequencies.minOfOrNull { it.first } ?: return intArrayOf()
    return frequencies.filter { it.first > slowest }.flatMap { it.second }.sorted().toIntArray()
}

fun List<Int>.nearest(value: Int): Int = minBy { abs(it - value) }

fun File.number(): Long? = runCatching { readText().trim().toLong() }.getOrNull()

fun ofThisPhone(): Cores {
    val cpus = Os.sysconf(OsConstants._SC_NPROCESSORS_CONF).toInt().coerceAtLeast(1)

    // The first core listed in related_cpus stands for its whole cluster.
    val groups = IntArray(cpus) { core ->
        File("/sys/devices/system/cpu/cpu$core/cpufreq/related_cpus").runCatching { readText() }
            .getOrNull()?.trim()?.split(*charArrayOf(' '))?.firstOrNull()?.toIntOrNull() ?: core
    }
    val speeds = LongArray(cpus) { File("/sys/devices/system/cpu/cpu$it/cpufreq/cpuinfo_max_freq").number() ?: 0L }

    val order = groups.toSet().toList().sortedWith(compareBy<Int>({ speeds[it] }, { it }))
    return Cores(IntArray(cpus) { order.indexOf(groups[it]) }, speeds)
}

fun thread(line: String): Pair<Long, Int>? {
    // The fields are counted from the end of the parenthesised name, which may hold spaces.
    val fields = line.substringAfterLast(") ", "").split(*charArrayOf(' '))
    val cpu = fields.getOrNull(11)?.toLongOrNull() ?: return null
    val system = fields.getOrNull(12)?.toLongOrNull() ?: return null
    val lastCore = fields.getOrNull(36)?.toIntOrNull() ?: return null
    return cpu + system to lastCore
}

fun File.read(name: String): Long? =
    runCatching { File(this, name).readText().trim().toLong() }.getOrNull()
