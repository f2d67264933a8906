package app.alveria.core.drivers

import app.alveria.core.runtime.Program

/**
 * One run of the speed test: what it measured, how it exited (null when it had to be killed), and
 * whether it hung. Destructures as exit, then measured.
 */
class SpeedTestRun(val measured: List<SpeedTest.Measured>, val exit: Program.Exit?, val hung: Boolean) {
    operator fun component1(): Program.Exit? = exit

    operator fun component2(): List<SpeedTest.Measured> = measured
}
