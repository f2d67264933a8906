package app.alveria;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import app.alveria.core.logs.ScreenLog;
import app.alveria.core.system.Paths;
import com.termux.x11.MainActivity;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The process start's housekeeping (AlveRiaApp.onCreate). */
@RunWith(RobolectricTestRunner.class)
public class AlveRiaAppTest {
    @Test
    public void setsDefaultsMovesOldPicksAndLogsCrashes() throws Exception {
        AlveRiaApp app = (AlveRiaApp) RuntimeEnvironment.getApplication();
        Paths paths = new Paths(app);
        // The X server's one-time defaults, and its socket.
        SharedPreferences x11 = app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
        assertEquals("landscape", x11.getString("forceOrientation", null));
        assertTrue(x11.getBoolean("fullscreen", false));
        assertFalse(x11.getBoolean("hardwareKbdScancodesWorkaround", true));
        assertEquals(paths.screenSocket.getPath(), MainActivity.serverSocket);
        // A stored scale that isn't offered becomes the nearest offered one, with its filter.
        x11.edit().putInt("displayScale", 199).putString("forceOrientation", "portrait").commit();
        // Picks from the earlier driver name and the old shared options move on the next start.
        SharedPreferences settings = app.getSharedPreferences("settings", 0);
        settings.edit().putString("driver", "zink").putString("driverChecks", "{\"zink\": 1, \"x\": 2}")
                .putString("driverGames", "{\"zink\": 3, \"turnip\": 4}").putString("driverOptions", "A=1").commit();
        app.onCreate();
        assertEquals(200, x11.getInt("displayScale", 0));
        assertEquals("nearest", x11.getString("displayFilteringMode", null));
        assertEquals("portrait", x11.getString("forceOrientation", null));
        assertEquals("turnip", settings.getString("driver", null));
        JSONObject checks = new JSONObject(settings.getString("driverChecks", "{}"));
        assertEquals(1, checks.getInt("turnip"));
        assertFalse(checks.has("zink"));
        assertEquals(4, new JSONObject(settings.getString("driverGames", "{}")).getInt("turnip"));
        assertNull(settings.getString("driverOptions", null));
        assertTrue(settings.getString("driverOptionsById", "").contains("A=1"));

        // A crash goes to screen.log (no game's log is open), then on to the handler that was there before.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof AlveRiaAppExceptionHandler);
        ScreenLog.INSTANCE.setFile(null);
        assertFalse(paths.logs.exists()); // made by the first game start (Runtime.prepare)
        Throwable[] handed = new Throwable[1];
        Thread.UncaughtExceptionHandler before = (t, e) -> handed[0] = e;
        RuntimeException crash = new RuntimeException("boom");
        new AlveRiaAppExceptionHandler(paths, before).uncaughtException(new Thread("worker"), crash);
        assertSame(crash, handed[0]);
        String log = Files.readString(paths.screenLog.toPath());
        assertTrue(log, log.contains("the app crashed (thread worker):\n   java.lang.RuntimeException: boom"));
    }
}
