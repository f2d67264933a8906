/*
 * Tests that Program.start runs a command through its loader, passing the arguments unchanged,
 * giving the child only a fixed environment plus the extras asked for, finding the child's pid and
 * sending output to the log file. A second test kills a program and checks how Program.Exit turns
 * exit codes into text. host() runs before each test and sets up the Paths and the log file that
 * both tests read.
 */
package app.alveria.core.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.system.OsConstants;
import app.alveria.core.system.Paths;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ProgramTest {
    Paths paths;
    File log;

    @Before
    public void host() {
        // The shadow pid is set to the host JVM's real pid, so Android's Process.myPid() gives the
        // actual parent of the processes started here.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        paths = new Paths(RuntimeEnvironment.getApplication());
        paths.files.mkdirs();
        log = new File(paths.files, "program.log");
    }

    @Test
    public void startsThroughTheLoaderWithOnlyItsEnvironmentAndFindsTheChild() throws Exception {
        // Asia/Kolkata is UTC+5:30, and the POSIX TZ form flips the sign, which gives the expected
        // "UTC-05:30" below.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // The script prints its pid, then each argument on its own line, then its environment, and
        // then reads stdin until it ends so the process stays alive.
        String script = "echo pid=$$; for a; do echo \"arg=$a\"; done; /usr/bin/env; while read line; do :; done";
        // "sh" becomes $0. The double space checks that arguments are not split again, and
        // "--library-path" checks that a loader-like option reaches the program. The extra library
        // folder should follow paths.lib in GLIBC_LD_LIBRARY_PATH.
        Program program = Program.start(paths, List.of("/bin/sh", "-c", script, "sh", "two  words", "--library-path"), log,
                Map.of("LANG", "en", "EXTRA", "1"), List.of(paths.lib, new File("/more/lib")));
        // It waits for its input to end, so it is still there when start looks for it.
        program.process.getOutputStream().close();
        assertEquals(0, program.process.waitFor());
        assertEquals(program.process.pid(), program.pid);
        List<String> lines = Files.readAllLines(log.toPath());
        // The loader's own arguments are gone and the program's come through as they were given.
        assertEquals(List.of("pid=" + program.pid, "arg=two  words", "arg=--library-path"), lines.subList(0, 3));
        Map<String, String> seen = new TreeMap<>();
        // The line is split at the first '=' only, so values that contain '=' stay whole.
        for (String line : lines.subList(3, lines.size())) seen.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
        seen.remove("PWD"); // the shell's own
        Map<String, String> expected = new TreeMap<>(Map.ofEntries(
                Map.entry("HOME", paths.home.getPath()), Map.entry("TMPDIR", paths.tmp.getPath()),
                Map.entry("XDG_RUNTIME_DIR", paths.tmp.getPath()), Map.entry("PATH", "/system/bin"),
                Map.entry("LANG", "en"), Map.entry("XLOCALEDIR", paths.xLocales.getPath()),
                Map.entry("GCONV_PATH", paths.gconv.getPath()), Map.entry("TZ", "UTC-05:30"),
                Map.entry("DISPLAY", paths.xSocket.getPath()), Map.entry("ALVERIA_PROGRAM", "/bin/sh"),
                Map.entry("GLIBC_LD_LIBRARY_PATH", paths.lib.getPath() + ":/more/lib"), Map.entry("EXTRA", "1")));
        // An exact match proves no host variable leaks through and PATH holds only /system/bin.
        assertEquals(expected, seen);
    }

    @Test
    public void killEndsTheProgramAndExitNamesTheSignal() throws Exception {
        Program program = Program.start(paths, List.of("/bin/sleep", "30"), log);
        program.kill();
        assertTrue(program.process.waitFor(10, TimeUnit.SECONDS));
        // 137 is 128 + 9, and 9 is SIGKILL.
        assertEquals("137, killed by SIGKILL", new Program.Exit(program.process.exitValue()).toString());
        // A program that is already gone takes a signal quietly.
        program.signal(OsConstants.SIGTERM);

        assertEquals("134, killed by SIGABRT", new Program.Exit(134).toString());
        assertEquals("139, killed by SIGSEGV", new Program.Exit(139).toString());
        // 133 is 128 + 5. A signal with no name is given by number, and 192 (signal 64) is still
        // read as a signal.
        assertEquals("133, killed by signal 5", new Program.Exit(133).toString());
        assertEquals("192, killed by signal 64", new Program.Exit(192).toString());
        // Codes outside 129 to 192, such as 128 and 193, are plain exit values.
        for (int plain : new int[] {0, 1, 128, 193, 255}) assertEquals(String.valueOf(plain), new Program.Exit(plain).toString());
    }
}
