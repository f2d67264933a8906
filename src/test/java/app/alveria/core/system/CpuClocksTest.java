/*
 * Tests CpuClocks.sample on a fake cpufreq folder. The two samples share one seen map, and the
 * second sample is throttled and has one file that can't be read. The groups come back ordered
 * policy0 first, the cpuidle folder adds no group, and a missing folder gives an empty list.
 */
package app.alveria.core.system;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.Test;

public class CpuClocksTest {
    /**
     * Writes the four per-policy files with the names Linux cpufreq uses.
     */
    static void policy(File folder, String name, String cpus, String top, String now, String allowed) throws Exception {
        File policy = new File(folder, name);
        policy.mkdirs();
        Files.writeString(new File(policy, "related_cpus").toPath(), cpus);
        Files.writeString(new File(policy, "cpuinfo_max_freq").toPath(), top);
        Files.writeString(new File(policy, "scaling_cur_freq").toPath(), now);
        Files.writeString(new File(policy, "scaling_max_freq").toPath(), allowed);
    }

    static String line(CpuClocks.Group g) {
        // Format: cores, peak, allowed-most allowed/top.
        return g.getCores() + " " + g.getPeakKhz() + " " + g.getAllowedKhz() + "-" + g.getMostAllowedKhz() + "/" + g.getTopKhz();
    }

    @Test
    public void keepsEachGroupsPeakAndTheRangeItWasAllowed() throws Exception {
        File folder = Files.createTempDirectory("cpufreq").toFile();
        new File(folder, "cpuidle").mkdirs();
        // policy4 is written first, yet the result lists policy0 first.
        policy(folder, "policy4", "4 5 6 7\n", "2841600\n", "1800000\n", "2841600\n");
        policy(folder, "policy0", "0 1 2 3\n", "1804800\n", "300000\n", "1804800\n");
        Map<String, CpuClocks.Seen> seen = new LinkedHashMap<>();
        CpuClocks.INSTANCE.sample(seen, folder);
        // Throttled: the big cores are held lower and run slower; a file that can't be read leaves the group as it was.
        policy(folder, "policy4", "4 5 6 7\n", "9999999\n", "1200000\n", "1497600\n");
        // "busy" is not a number, so policy0 keeps its first-sample values of 300000 and 1804800.
        Files.writeString(new File(folder, "policy0/scaling_max_freq").toPath(), "busy\n");
        List<CpuClocks.Group> groups = CpuClocks.INSTANCE.sample(seen, folder);
        assertEquals(List.of("0 1 2 3 300000 1804800-1804800/1804800", "4 5 6 7 1800000 1497600-2841600/2841600"),
                groups.stream().map(CpuClocksTest::line).collect(Collectors.toList()));
        assertEquals(List.of(), CpuClocks.INSTANCE.sample(new LinkedHashMap<>(), new File(folder, "missing")));
    }
}
