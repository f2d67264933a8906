/*
 * Tests GameFilesKt.untarXz on archives built in memory, unpacked into a fresh temporary folder.
 * One case mixes folders, files with octal modes, and a symlink that replaces an existing file.
 * The other case covers entries whose names or paths leave the target folder.
 */
package app.alveria.core.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UntarXzTest {
    /** A .tar.xz of the entries: "name" a folder when it ends in /, "name -> target" a link, else "name:mode:text". */
    static ByteArrayInputStream tarXz(String... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new XZOutputStream(out, new LZMA2Options()))) {
            for (String spec : entries) {
                TarArchiveEntry entry;
                // Folders and links keep an empty body, so writing the body adds nothing for them.
                byte[] body = new byte[0];
                if (spec.contains(" -> ")) {
                    entry = new TarArchiveEntry(spec.split(" -> ")[0], TarConstants.LF_SYMLINK);
                    entry.setLinkName(spec.split(" -> ")[1]);
                } else if (spec.endsWith("/")) {
                    entry = new TarArchiveEntry(spec);
                } else {
                    // The spec is split on ':', so neither the name nor the text may contain one.
                    String[] parts = spec.split(":");
                    entry = new TarArchiveEntry(parts[0]);
                    // The mode is read in base 8: "744" becomes 484, owner rwx and read-only for
                    // the rest.
                    entry.setMode(Integer.parseInt(parts[1], 8));
                    body = parts[2].getBytes(StandardCharsets.UTF_8);
                    // The size must equal the bytes written next, or closeArchiveEntry fails.
                    entry.setSize(body.length);
                }
                tar.putArchiveEntry(entry);
                tar.write(body);
                tar.closeArchiveEntry();
            }
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Test
    public void unpacksFoldersFilesLinksAndExecBits() throws Exception {
        File into = Files.createTempDirectory("untar").toFile();
        new File(into, "game").mkdirs();
        // A regular file sits where the link goes, and untarXz must replace it with the link.
        Files.writeString(new File(into, "game/link").toPath(), "in the way");
        GameFilesKt.untarXz(tarXz("game/", "game/empty/", "game/bin/run:744:#!/bin/sh", "game/data/a.txt:644:hello",
                "game/link -> data/a.txt"), into, 0);
        assertTrue(new File(into, "game/empty").isDirectory());
        assertEquals("hello", Files.readString(new File(into, "game/data/a.txt").toPath()));
        Path link = new File(into, "game/link").toPath();
        // The link target stays relative, exactly as stored in the archive.
        assertEquals(Path.of("data/a.txt"), Files.readSymbolicLink(link));
        assertEquals("hello", Files.readString(link));
        // An execute bit for the owner makes the file executable for everyone; no bit, for no one.
        assertTrue(Files.getPosixFilePermissions(new File(into, "game/bin/run").toPath()).contains(PosixFilePermission.OTHERS_EXECUTE));
        assertFalse(new File(into, "game/data/a.txt").canExecute());
    }

    @Test
    public void refusesEntriesThatLeaveTheFolder() throws Exception {
        File into = new File(Files.createTempDirectory("untar").toFile(), "into");
        into.mkdirs();
        // "game/../../evil" normalizes to "../evil". The link case escapes by its own name, not by
        // its absolute target.
        for (String evil : new String[] {"../evil:644:x", "game/../../evil:644:x", "../evil -> /etc/passwd"}) {
            IOException refused = assertThrows(IOException.class, () -> GameFilesKt.untarXz(tarXz(evil), into, 0));
            assertTrue(refused.getMessage(), refused.getMessage().contains("escapes"));
            assertFalse(new File(into.getParentFile(), "evil").exists());
        }
    }
}
