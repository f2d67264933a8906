/*
 * Exercises the parsers that read kernel text files, each fed through a small file that write puts
 * in a temp directory. keyValues turns "Key: number" lines into a map, readLong and cpuList read a
 * single value or a space-separated list, statFields splits a process stat line after its name,
 * and gpuMappedKb sums Rss over mapping blocks. A missing file reads as an empty map for keyValues
 * and as null for readLong and cpuList.
 */
package app.alveria.core.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.alveria.ui.kit.Factorio;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import kotlin.sequences.SequencesKt;
import org.junit.Test;

public class KernelFilesTest {
    /**
     * Writes the text to a file with this name inside dir and returns it, so each case gets its
     * own input file.
     */
    static File write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    public void readsCountersListsAndStatLines() throws Exception {
        File dir = Files.createTempDirectory("kernel").toFile();
        File missing = new File(dir, "missing");
        // Lines with no colon, with a value that is not a number, or that are blank are skipped. A
        // repeated key keeps its last value, so MemTotal reads 5, not 7863000. The kB unit is
        // dropped, and a value with no unit, such as HugePages_Total 0, still counts.
        File meminfo = write(dir, "meminfo", "MemTotal:        7863000 kB\nMemAvailable:    2000 kB\nno colon here\nBad: x kB\n"
                + "HugePages_Total:       0\n\nMemTotal: 5 kB\n");
        assertEquals(Map.of("MemTotal", 5L, "MemAvailable", 2000L, "HugePages_Total", 0L), KernelFiles.keyValues(meminfo));
        assertEquals(Map.of(), KernelFiles.keyValues(missing));
        // The leading space and the trailing newline are trimmed away; text that is not a number
        // reads as null.
        assertEquals(Long.valueOf(1804800), KernelFiles.readLong(write(dir, "freq", " 1804800\n")));
        assertNull(KernelFiles.readLong(write(dir, "text", "fast\n")));
        assertNull(KernelFiles.readLong(missing));
        // A run of spaces counts as one separator. A blank line gives an empty list while a
        // missing file gives null, so callers can tell the two apart.
        assertEquals(List.of(0, 1, 2, 3), KernelFiles.INSTANCE.cpuList(write(dir, "cpus", "0 1  2 3\n")));
        assertEquals(List.of(), KernelFiles.INSTANCE.cpuList(write(dir, "none", "\n")));
        assertNull(KernelFiles.INSTANCE.cpuList(missing));
        // A name with spaces and ") " in it; utime and stime are the 14th and 15th fields.
        List<String> fields = KernelFiles.statFields("1234 (Main (x) y) S 1 1234 1234 0 -1 4194560 900 0 0 0 250 50"
                + " 0".repeat(23) + " 6 0");
        // Fields start at the state after the name's closing parenthesis, so the name's own
        // parentheses shift nothing. S is at index 0, utime 250 and stime 50 sit at 11 and 12 and
        // add up to 300 ticks, and the 6 after the 23 zeros lands at index 36.
        assertEquals("S", fields.get(0));
        assertEquals(Long.valueOf(300), Factorio.cpuTicks(fields));
        assertEquals("6", fields.get(36));
        assertNull(Factorio.cpuTicks(KernelFiles.statFields("")));
    }

    @Test
    public void sumsTheRssOfGpuMappingsOnly() {
        // Only the Rss of the kgsl block (100) and the dmabuf block (30) counts, giving 130. The
        // anonymous block's 50 is left out, and so is the 7 of a library whose name merely
        // contains dmabuf. The Size line is never summed.
        assertEquals(130L, KernelFiles.gpuMappedKb(SequencesKt.sequenceOf(
                "7f000000-7f001000 rw-s 00000000 00:0e 123      /dev/kgsl-3d0",
                "Size:                  4 kB",
                "Rss:                 100 kB",
                "VmFlags: rd wr sh mr mw me ms",
                "7f001000-7f002000 rw-p 00000000 00:00 0 ",
                "Rss:                  50 kB",
                "7f002000-7f003000 rw-s 00000000 00:0f 5        /dmabuf:",
                "Rss:                  30 kB",
                "7f003000-7f004000 r-xp 00000000 08:01 77       /system/lib64/libdmabuf.so",
                "Rss:                   7 kB")));
    }
}
