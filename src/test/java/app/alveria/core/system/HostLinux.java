package app.alveria.core.system;

import android.system.ErrnoException;
import android.system.OsConstants;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * The host's part of android.system.Os that a phone's libcore gives and Robolectric leaves as
 * no-ops: kill (through the shell's kill, ESRCH when no such process) and symlink.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class HostLinux extends ShadowLinux {
    @Implementation
    protected void kill(int pid, int signal) throws ErrnoException {
        try {
            Process kill = new ProcessBuilder("sh", "-c", "kill -" + signal + " " + pid + " 2>/dev/null").start();
            if (kill.waitFor() != 0) throw new ErrnoException("kill", OsConstants.ESRCH);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void symlink(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createSymbolicLink(Path.of(newPath), Path.of(oldPath));
        } catch (IOException e) {
            throw new ErrnoException("symlink", OsConstants.EEXIST);
        }
    }
}
