/*
 * Holds a started Process together with its pid and sends signals to it through Os.kill. start
 * launches a program through the loader and finds its pid with childPid. SIGNALS maps the numbers
 * of common fatal signals to their names, which Program.Exit uses when it reports an exit.
 */
package app.alveria.core.runtime;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import app.alveria.core.system.Paths;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class Program {
    public static final Map SIGNALS = MapsKt.mapOf(new Pair(4, "SIGILL"), new Pair(6, "SIGABRT"), new Pair(7, "SIGBUS"), new Pair(9, "SIGKILL"), new Pair(11, "SIGSEGV"), new Pair(15, "SIGTERM"));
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

    /** Ends the program at once. */
    public final void kill() {
        signal(OsConstants.SIGKILL);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** Pid of our child process whose command line contains [command]. */
    public static int childPid(String command) {
        String ours = String.valueOf(android.os.Process.myPid());
        // Only numeric /proc entries are processes. The first child whose cmdline contains
        // command wins.
        File[] entries = new File("/proc").listFiles(entry -> entry.getName().chars().allMatch(Character::isDigit));
        if (entries != null) {
            for (File entry : entries) {
                // The parent pid is the second field after the "(comm) " part of stat.
                String parent;
                String cmdline;
                try {
                    // Splitting after the last ") " still works when the process name itself
                    // holds spaces or parentheses. An entry that vanished or can't be read
                    // gives null and is skipped.
                    String stat = new String(Files.readAllBytes(new File(entry, "stat").toPath()));
                    String[] fields = stat.substring(stat.lastIndexOf(") ") + 2).split(" ");
                    parent = fields[1];
                } catch (Exception e) {
                    parent = null;
                }
                try {
                    cmdline = new String(Files.readAllBytes(new File(entry, "cmdline").toPath()));
                } catch (Exception e) {
                    cmdline = "";
                }
                if (ours.equals(parent) && cmdline.contains(command)) {
                    return Integer.parseInt(entry.getName());
                }
            }
        }
        // Throws IllegalStateException when no child of this process matches.
        throw new IllegalStateException("Can't find the process of " + command);
    }

    public static Program start(Paths paths, List<String> command, File log) throws IOException {
        return start(paths, command, log, Collections.emptyMap());
    }

    public static Program start(Paths paths, List<String> command, File log, Map<String, String> extraEnv) throws IOException {
        return start(paths, command, log, extraEnv, Collections.singletonList(paths.lib));
    }

    public static Program start(Paths paths, List<String> command, File log, Map<String, String> extraEnv, List<File> librarySources) throws IOException {
        return start(paths, command, log, extraEnv, librarySources, false);
    }

    public static Program start(Paths paths, List<String> command, File log, Map<String, String> extraEnv, List<File> librarySources, boolean append) throws IOException {
        // Joined with ':' and passed both as --library-path and as GLIBC_LD_LIBRARY_PATH.
        List<String> dirs = new ArrayList<>();
        for (File lib : librarySources) {
            dirs.add(lib.getPath());
        }
        String libraryPath = String.join(":", dirs);
        List<String> argv = new ArrayList<>();
        argv.add(paths.loader.getPath());
        argv.add("--library-path");
        argv.add(libraryPath);
        argv.addAll(command);
        ProcessBuilder builder = new ProcessBuilder(argv);
        Map<String, String> environment = builder.environment();
        // Starts from an empty environment, so the child sees only these variables plus extraEnv.
        environment.clear();
        environment.put("HOME", paths.home.getPath());
        environment.put("TMPDIR", paths.tmp.getPath());
        environment.put("XDG_RUNTIME_DIR", paths.tmp.getPath());
        environment.put("PATH", "/system/bin");
        environment.put("LANG", "C.UTF-8");
        environment.put("XLOCALEDIR", paths.xLocales.getPath());
        environment.put("GCONV_PATH", paths.gconv.getPath());
        // The offset is read once at start, so a later DST change is not reflected. UTC+5:30
        // gives 330 minutes and "UTC-05:30".
        int offsetMin = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000;
        // POSIX TZ counts hours west of UTC, so the sign is inverted.
        String sign = offsetMin >= 0 ? "-" : "+";
        int abs = Math.abs(offsetMin);
        environment.put("TZ", String.format(Locale.ROOT, "UTC%s%02d:%02d", sign, abs / 60, abs % 60));
        environment.put("DISPLAY", paths.xSocket.getPath());
        // The first element of command names the program. childPid later matches on this same
        // value.
        environment.put("ALVERIA_PROGRAM", command.get(0));
        environment.put("GLIBC_LD_LIBRARY_PATH", libraryPath);
        // Applied last, so extraEnv overrides any default above.
        environment.putAll(extraEnv);
        Process process = builder
                .redirectErrorStream(true)
                .redirectOutput(append ? ProcessBuilder.Redirect.appendTo(log) : ProcessBuilder.Redirect.to(log))
                .start();
        // The process is already running, so it is destroyed before rethrowing and no unowned
        // child is left behind. A process still being exec'd shows an empty command line for a
        // moment, so the search is tried again for up to 200 ms.
        int pid;
        for (int attempt = 1; ; attempt++) {
            try {
                pid = childPid(command.get(0));
                break;
            } catch (IllegalStateException throwable) {
                if (attempt == 20) {
                    process.destroy();
                    throw throwable;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                process.destroy();
                throw rethrow(e);
            }
        }
        return new Program(process, pid);
    }

    /** A process exit status, naming the signal when the status encodes a death by signal. */
    public static final class Exit {
        public final int status;

        public Exit(int status) {
            this.status = status;
        }

        public final String getSignal() {
            int i = this.status;
            // Shells report a death by signal N as status 128 + N.
            if (1 <= i - 128 && i < 193) {
                int i2 = i - 128;
                String str = (String) Program.SIGNALS.get(Integer.valueOf(i2));
                return str == null ? "signal " + i2 : str;
            }
            return null;
        }

        @Override
        public final String toString() {
            String signal = getSignal();
            int i = this.status;
            if (signal != null) {
                // For example, status 134 prints "134, killed by SIGABRT", and a plain status such
                // as 0 prints as the number alone.
                return i + ", killed by " + signal;
            }
            return String.valueOf(i);
        }
    }
}
