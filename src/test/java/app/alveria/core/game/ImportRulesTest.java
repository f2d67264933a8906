/*
 * Covers three import steps on real files under the app's files folder. First, CpuBoost.refusal
 * judges an unpacked folder. Second, CpuBoost.replace$alveria swaps a folder into paths.game using
 * a move function from the caller. Third, GameFilesKt.untarXz unpacks one-entry archives. The
 * folder helper writes the folder's own name as the version in info.json, so each installedVersion
 * reading shows which folder is in place.
 */
package app.alveria.core.game;

import static org.junit.Assert.*;

import app.alveria.core.system.Paths;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

/** What an import unpacks, which folder it takes as the game, and how it swaps the game in. */
@RunWith(RobolectricTestRunner.class)
public class ImportRulesTest {
    final Paths paths = new Paths(RuntimeEnvironment.getApplication());

    /**
     * Creates the parent folders first, so one call can write a nested path such as
     * data/base/info.json.
     */
    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * With binary false, the folder lacks bin/arm64/factorio. With png false, its graphics folder
     * holds a .txt instead of a .png. Refusal tells these two cases apart below.
     */
    File folder(String name, boolean binary, boolean png) throws IOException {
        File dir = new File(paths.files, name);
        write(new File(dir, "data/base/info.json"), "{\"version\": \"" + name + "\"}");
        if (binary) write(new File(dir, "bin/arm64/factorio"), "");
        write(new File(dir, "data/base/graphics/entity/a/" + (png ? "a.png" : "a.txt")), "");
        return dir;
    }

    @Test
    public void refusesAllButTheFullArm64Game() throws Exception {
        assertEquals("That isn't the Linux arm64 build of Factorio (bin/arm64/factorio is missing)",
                CpuBoost.INSTANCE.refusal(paths, folder("x86", false, true)));
        assertEquals("That's Factorio's headless server, which has no graphics: import the full game.",
                CpuBoost.INSTANCE.refusal(paths, folder("headless", true, false)));
        assertNull(CpuBoost.INSTANCE.refusal(paths, folder("full", true, true)));
        // Nothing installed, or a refused folder in place, is no installed version.
        assertNull(CpuBoost.INSTANCE.installedVersion(RuntimeEnvironment.getApplication()));
        // A folder that refusal rejects, moved straight into paths.game, still reads as no
        // installed version.
        folder("headless2", true, false).renameTo(paths.game);
        assertNull(CpuBoost.INSTANCE.installedVersion(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void swapsTheGameInAndPutsItBackOnFailure() throws Exception {
        // The lambda does every rename, so a test can make a chosen move fail.
        CpuBoost.INSTANCE.replace$alveria(paths, folder("1", true, true), (a, b) -> a.renameTo(b));
        assertEquals("1", CpuBoost.INSTANCE.installedVersion(RuntimeEnvironment.getApplication()));
        CpuBoost.INSTANCE.replace$alveria(paths, folder("2", true, true), (a, b) -> a.renameTo(b));
        assertEquals("2", CpuBoost.INSTANCE.installedVersion(RuntimeEnvironment.getApplication()));
        // After a successful swap, no gameReplaced folder is left behind.
        assertFalse(paths.gameReplaced.exists());
        // The new game can't move in: the old one goes back and the import fails.
        File three = folder("3", true, true);
        try {
            // This mover fails only for the new folder itself. Moving the old game aside and back
            // still works, which is how the old game returns.
            CpuBoost.INSTANCE.replace$alveria(paths, three, (a, b) -> a != three && a.renameTo(b));
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Couldn't move the game into place", e.getMessage());
        }
        assertEquals("2", CpuBoost.INSTANCE.installedVersion(RuntimeEnvironment.getApplication()));
        // The new folder that couldn't move stays where it was and is not deleted.
        assertTrue(three.exists());
    }

    /**
     * Builds one entry whose size of 2 matches the two bytes of "hi". The mode holds the type and
     * permission bits in octal: 0100755 is a regular file with rwxr-xr-x.
     */
    static byte[] tarXz(String name, int mode) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new XZOutputStream(out, new LZMA2Options()))) {
            TarArchiveEntry entry = new TarArchiveEntry(name);
            entry.setSize(2);
            entry.setMode(mode);
            tar.putArchiveEntry(entry);
            tar.write("hi".getBytes());
            tar.closeArchiveEntry();
        }
        return out.toByteArray();
    }

    @Test
    public void unpacksInsideItsFolderOnly() throws Exception {
        File into = new File(paths.files, "game.importing");
        // Unpacks into game.importing. The 0755 mode must leave the binary executable, and the
        // 0644 entry that follows must not be.
        GameFilesKt.untarXz(new ByteArrayInputStream(tarXz("factorio/bin/arm64/factorio", 0100755)), into, 0);
        File binary = new File(into, "factorio/bin/arm64/factorio");
        assertEquals("hi", Files.readString(binary.toPath()));
        assertTrue(binary.canExecute());
        GameFilesKt.untarXz(new ByteArrayInputStream(tarXz("factorio/data/a.txt", 0100644)), into, 0);
        assertFalse(new File(into, "factorio/data/a.txt").canExecute());
        try {
            // "../escaped" would resolve to files/escaped, outside into. untarXz must throw, and
            // nothing may be written there.
            GameFilesKt.untarXz(new ByteArrayInputStream(tarXz("../escaped", 0100644)), into, 0);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Archive entry escapes its folder"));
        }
        assertFalse(new File(paths.files, "escaped").exists());
    }
}
