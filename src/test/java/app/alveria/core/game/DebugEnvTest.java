/*
 * Checks that GameFilesKt.read returns an empty map for the "x11" tag in two cases. The first is a
 * debuggable build with no debug env file yet. The second is after the file exists but the
 * debuggable flag has been cleared.
 */
package app.alveria.core.game;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import app.alveria.core.system.Paths;
import java.nio.file.Files;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugEnvTest {
    @Test
    public void onlyADebuggableBuildReadsDebugEnv() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Paths paths = new Paths(app);
        ApplicationInfo info = app.getApplicationInfo();
        // The flag is set on the ApplicationInfo that the app returns, which is the one read
        // checks.
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(Map.of(), GameFilesKt.read(app, "x11"));
        paths.files.mkdirs();
        // The file has a bare tag line, a line for the same tag with a value, and a line for
        // another tag.
        Files.writeString(paths.debugEnv.toPath(), "x11\nx11 DISPLAY=:1\napp keyboard=1\n");
        // A build that isn't debuggable doesn't open the file at all.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(Map.of(), GameFilesKt.read(app, "x11"));
    }
}
