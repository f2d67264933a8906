/*
 * Covers two Session behaviours using the app's real Settings and DriverRecords stores. One is how
 * gameEnvironment layers variables for the "cpu" driver. The other is the driver choice that
 * setUpDriver falls back to.
 */
package app.alveria.core.game;

import static org.junit.Assert.*;

import android.app.Application;
import app.alveria.core.drivers.DriverRecords;
import app.alveria.core.drivers.Drivers;
import app.alveria.core.system.Paths;
import app.alveria.core.system.Settings;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    final Application app = RuntimeEnvironment.getApplication();
    final Paths paths = new Paths(app);

    /** The game's environment: the gate first, then memory tuning, detailed logs and the player's options last. */
    @Test
    public void environment() {
        Map<String, String> plain = Session.INSTANCE.gameEnvironment(app, paths, "cpu");
        assertEquals("zink", plain.get("MESA_LOADER_DRIVER_OVERRIDE"));
        assertEquals(paths.drirc.getPath(), plain.get("DRIRC_CONFIGDIR"));
        // 1048576 bytes is 1 MiB, the first tunable in the list.
        assertTrue(plain.get("GLIBC_TUNABLES").startsWith("glibc.malloc.mmap_threshold=1048576"));
        assertFalse(plain.containsKey("ALVERIA_DETAILED_LOGS"));

        new Settings(app).setDetailedLogs(true);
        // The options string mixes a valid override, a word with no "=" (FOO), a name that starts
        // with a digit (1X) and an empty value (A=). Only the override and A survive.
        new DriverRecords(app).setOptions("cpu", "MESA_LOADER_DRIVER_OVERRIDE=llvmpipe FOO 1X=2 A=");
        Map<String, String> env = Session.INSTANCE.gameEnvironment(app, paths, "cpu");
        assertEquals("llvmpipe", env.get("MESA_LOADER_DRIVER_OVERRIDE"));
        assertEquals("1", env.get("ALVERIA_DETAILED_LOGS"));
        // Turning on detailed logs also adds MESA_DEBUG=1.
        assertEquals("1", env.get("MESA_DEBUG"));
        assertEquals("", env.get("A"));
        assertFalse(env.containsKey("FOO") || env.containsKey("1X"));
    }

    /** With no driver list and no GPU driver, the choice is the CPU, and a pick that nobody knows doesn't stick. */
    @Test
    public void driver() throws Exception {
        assertEquals("cpu", Drivers.INSTANCE.chosen(app));
        Drivers.INSTANCE.choose(app, "nobody-knows");
        // A Kotlin function type called from Java must return Unit. The progress callback is a
        // no-op, and the error callback fails the test.
        assertEquals("cpu", Session.INSTANCE.setUpDriver(app, paths, (text, progress) -> kotlin.Unit.INSTANCE,
                text -> { throw new AssertionError(text); }));
    }
}
