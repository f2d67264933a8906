/*
 * Holds a started Process together with its pid and sends signals to it through Os.kill. SIGNALS
 * maps the numbers of common fatal signals to their names, which Program$Exit uses when it reports
 * an exit.
 */
package app.alveria.core.runtime;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt__MapsKt;

public final class Program {
    public static final Map SIGNALS = MapsKt__MapsKt.mapOf(new Pair(4, "SIGILL"), new Pair(6, "SIGABRT"), new Pair(7, "SIGBUS"), new Pair(9, "SIGKILL"), new Pair(11, "SIGSEGV"), new Pair(15, "SIGTERM"));
    public final Process process;
    public final int pid;

    public Program(Process process, int pid) {
        this.process = process;
        this.pid = pid;
    }

    public final void signal(int signal) {
        try {
            Os.kill(this.pid, signal);
        } catch (ErrnoException e) {
            // The process is already gone.
            if (e.errno != OsConstants.ESRCH) {
                // rethrow never returns, and the throw only satisfies the compiler. Any errno
                // other than ESRCH reaches the caller as the original ErrnoException, even though
                // signal declares no checked exception.
                throw rethrow(e);
            }
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
