/*
 * Watches the clocks of the phone's core groups (cpufreq policies) while something runs: the
 * fastest clock each group reached, and the lowest and highest limits it was allowed, against the
 * top clock it is built for. A benchmark reports them to show throttling.
 */
package app.alveria.core.system

import java.io.File

object CpuClocks {
    /** Clock speeds of one group of cores, in kHz. */
    class Group(
        val cores: String,
        val peakKhz: Long,
        val allowedKhz: Long,
        val mostAllowedKhz: Long,
        val topKhz: Long,
    )

    /** Clock speeds seen so far for one group of cores, in kHz. */
    class Seen(val cores: String, val topKhz: Long) {
        // peakKhz and mostAllowedKhz start at zero.
        var peakKhz = 0L

        var mostAllowedKhz = 0L

        // allowedKhz starts at Long.MAX_VALUE, above any real reading.
        var allowedKhz = Long.MAX_VALUE
    }

    /**
     * Reads each core group's current clock and limit once into [seen], keyed by the group's
     * folder name, and returns every group seen so far.
     */
    fun sample(seen: MutableMap<String, Seen>, folder: File = File("/sys/devices/system/cpu/cpufreq")): List<Group> {
        // This is plain string order, so "policy10" sorts before "policy2".
        val policies = folder
            .listFiles { file: File -> file.name.startsWith("policy") }.orEmpty().sortedBy { it.name }
        for (policy in policies) {
            val group = seen.getOrPut(policy.name) {
                Seen(File(policy, "related_cpus").readOrEmpty().trim(), KernelFiles.readLong(File(policy, "cpuinfo_max_freq")) ?: 0L)
            }
            // An unreadable file leaves the group as it was.
            KernelFiles.readLong(File(policy, "scaling_cur_freq"))?.let { group.peakKhz = maxOf(group.peakKhz, it) }
            KernelFiles.readLong(File(policy, "scaling_max_freq"))?.let {
                group.allowedKhz = minOf(group.allowedKhz, it)
                group.mostAllowedKhz = maxOf(group.mostAllowedKhz, it)
            }
        }
        return seen.values.map { Group(it.cores, it.peakKhz, it.allowedKhz, it.mostAllowedKhz, it.topKhz) }
    }
}
