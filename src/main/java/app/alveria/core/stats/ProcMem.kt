/*
 * Names the process whose statistics a screen shows when no game runs: the app's own.
 */
package app.alveria.core.stats

import android.os.Process
import android.system.Os

/** The app's own process, as a StatsSampler pid supplier. */
object ProcMem {
    /**
     * This process's pid, whose /proc files StatsSampler reads. With [asRoot] the files are meant
     * to be read as root, so a process that doesn't run as root gets null and shows no readings.
     */
    fun forThisProcess(asRoot: Boolean): Int? =
        if (asRoot && Os.getuid() != 0) null else Process.myPid()
}
