/*
 * Checks the rules the driver jobs rest on. These cover catalog parsing and GPU-name matching,
 * choosing a rival driver for timing, and recorded outcomes tied to a runtime. They also cover
 * option parsing, reading speed-test results and unpacking driver archives in a staging folder.
 * Most calls go to Kotlin objects through INSTANCE, and a shared application context backs the
 * stored records.
 */
package app.alveria.core.drivers;

import static org.junit.Assert.*;

import android.content.Context;
import app.alveria.core.system.Paths;
import app.alveria.ui.screens.drivers.DriverHost;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the driver jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DriverRulesTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void catalogParsingAndGpuMatching() throws Exception {
        byte[] file = new byte[] {1};
        // The catalog lists three drivers. "broken" has no kind and "odd" has a kind that isn't
        // recognised, so only turnip survives. The fix "no-env" lacks env and drops out, leaving
        // "f".
        Catalog.Contents contents = Catalog.INSTANCE.parse$alveria("{\"drivers\":["
                + DriverHost.entry("turnip", "Turnip", "MESA_VULKAN", "\"Adreno (TM) 7*\"",
                        ",\"settings\":[{\"id\":\"x\",\"label\":\"X\",\"env\":{\"A\":\"1\"}}]", "u", file)
                + ",{\"id\":\"broken\",\"name\":\"No kind\",\"file\":{\"url\":\"u\",\"sha256\":\"s\"}}"
                + "," + DriverHost.entry("odd", "Odd", "vulkan_someday", "", "", "u", file)
                + "],\"fixes\":[{\"id\":\"f\",\"drivers\":[\"turnip\"],\"gpus\":[\"Adreno (TM) 740\"],"
                + "\"android\":{\"min\":14},\"env\":{\"B\":\"2\"}},{\"id\":\"no-env\",\"drivers\":[],\"gpus\":[]}]}");
        // Entries that disagree drop out alone; the kind is read in any case.
        assertEquals(1, contents.getDrivers().size());
        Catalog.Entry turnip = contents.find("turnip");
        assertEquals(Catalog.Kind.MESA_VULKAN, turnip.getKind());
        assertEquals(100, turnip.getPriority());
        // The catalog's settings first, then the app's own for that id.
        assertEquals(Arrays.asList("x", "flip"), turnip.getSettings().stream().map(s -> s.getId()).collect(java.util.stream.Collectors.toList()));
        assertEquals(1, contents.getFixes().size());
        // Fix "f" needs Android 14 at least, so API level 14 matches it and 13 does not.
        assertEquals(1, Catalog.INSTANCE.fixesFor(contents, "turnip", "Adreno (TM) 740", 14).size());
        assertEquals(0, Catalog.INSTANCE.fixesFor(contents, "turnip", "Adreno (TM) 740", 13).size());

        List<String> adreno7 = Collections.singletonList("Adreno (TM) 7*");
        // The pattern must match the whole GPU name, so "Adreno (TM) 7*" fits "Adreno (TM) 740"
        // but not the name with "Qualcomm " in front.
        assertTrue(Catalog.INSTANCE.fits(adreno7, 0, "Adreno (TM) 740", 15));
        assertFalse(Catalog.INSTANCE.fits(adreno7, 0, "Qualcomm Adreno (TM) 740", 15));
        // The dot in "Mali.G*" matches only itself, so "Mali-G710" does not fit.
        assertFalse(Catalog.INSTANCE.fits(Collections.singletonList("Mali.G*"), 0, "Mali-G710", 15));
        // A null GPU name and an empty pattern list never fit.
        assertFalse(Catalog.INSTANCE.fits(adreno7, 0, null, 15));
        assertFalse(Catalog.INSTANCE.fits(Collections.emptyList(), 0, "Adreno (TM) 740", 15));
    }

    @Test
    public void rivalAndOutcomes() {
        // The rival is timed only when the OpenGL ES driver isn't itself made for this GPU.
        List<String> fits = Arrays.asList("turnip", "mg");
        // In this trace the OpenGL ES list "mg" is among the fitting drivers, so the result is
        // null.
        assertNull(Drivers.INSTANCE.rival(fits, true, Collections.singletonList("mg"), false, id -> false));
        List<String> vulkan = Collections.singletonList("panvk");
        List<String> gl = Collections.singletonList("mg");
        // With no fitting Vulkan driver, the rival is "phone".
        assertEquals("phone", Drivers.INSTANCE.rival(Collections.emptyList(), true, gl, false, id -> false));
        assertNull(Drivers.INSTANCE.rival(vulkan, true, gl, false, id -> false));
        // The fourth argument decides between null and "panvk", and a predicate that is true for
        // "panvk" gives "phone" instead.
        assertEquals("panvk", Drivers.INSTANCE.rival(vulkan, true, gl, true, id -> false));
        assertEquals("phone", Drivers.INSTANCE.rival(vulkan, true, gl, true, "panvk"::equals));

        // Outcomes count only on the runtime they were recorded on.
        Drivers.INSTANCE.record(context, Drivers.Outcome.FAILED, "turnip");
        assertEquals(Drivers.Outcome.FAILED, Drivers.INSTANCE.outcome(context, "turnip"));
        // Recommender.Past reads the same record and counts turnip as failed in a game.
        assertTrue(new Recommender.Past(context).failedInGame("turnip"));
        DriverRecords records = new DriverRecords(context);
        // A record from runtime "old" no longer counts, and neither does unreadable stored text.
        records.getPrefs().edit().putString("driverGames", "{\"turnip\":{\"runtime\":\"old\",\"outcome\":\"FAILED\"}}").commit();
        assertNull(Drivers.INSTANCE.outcome(context, "turnip"));
        records.getPrefs().edit().putString("driverGames", "not json").commit();
        assertNull(Drivers.INSTANCE.outcome(context, "turnip"));

        // Options: whole KEY=VALUE tokens only, the later layer winning.
        records.setOptions("turnip", "A=1 FOO 1X=2 B= A=3");
        assertEquals("{A=3, B=}", Drivers.INSTANCE.overrides(context, "turnip").toString());
        records.setOptions("turnip", "");
        // Empty options remove the driver's entry instead of storing an empty string.
        assertFalse(records.read("driverOptionsById").has("turnip"));
    }

    @Test
    public void checkLogParsing() {
        assertTrue(SpeedTest.INSTANCE.getLINE().containsMatchIn("speedtest: 470x320 10 frames in 54 ms"));
        SpeedTest.Measured a = new SpeedTest.Measured(1280, 720, 5.4);
        SpeedTest.Measured b = new SpeedTest.Measured(640, 360, 2.25);
        // Times are printed to one decimal, so 2.25 shows as 2.3.
        assertEquals("5.4 ms a frame at 1280x720, 2.3 at 640x360", SpeedTest.INSTANCE.summary(Arrays.asList(a, b)));
        // 50,000 × 50,000 = 2,500,000,000 is more than an Int can hold, so the pixel count must
        // come out as a Long.
        assertEquals(50_000L * 50_000L, new SpeedTest.Measured(50_000, 50_000, 1).getPixels());
    }

    @Test
    public void unpacking() throws Exception {
        // staged runs the block in the driver staging folder and returns its result. The last line
        // checks that the folder is gone afterwards, even after a throw.
        Paths paths = new Paths(context);
        // A bare library keeps its name when it reads as a library, else gets the driver's.
        DriverImport.Unpacked bare = DriverImport.INSTANCE.staged(paths, staging ->
                DriverImport.INSTANCE.unpack$alveria(stream(DriverHost.library()), staging, "down/libvulkan_x.so.1"));
        assertEquals("libvulkan_x.so.1", bare.getLibraries().get(0).getName());
        assertEquals("libvulkan_driver.so", DriverImport.INSTANCE.staged(paths, staging ->
                DriverImport.INSTANCE.unpack$alveria(stream(DriverHost.library()), staging, "pkg.bin")).getLibraries().get(0).getName());

        // A .tar.gz: its ICD, its library and the link to it, folders flattened.
        byte[] tarGz = DriverHost.tarGz("libvulkan_freedreno.so");
        // The names are sorted because the order of libraries from the archive is not part of the
        // rule.
        List<String> names = DriverImport.INSTANCE.staged(paths, staging -> {
            DriverImport.Unpacked tar = DriverImport.INSTANCE.unpack$alveria(stream(tarGz), staging, "t");
            assertEquals("1.3.250", tar.getIcd().optString("api_version"));
            return tar.getLibraries().stream().map(File::getName).sorted().collect(java.util.stream.Collectors.toList());
        });
        assertEquals(Arrays.asList("libvulkan.so.1", "libvulkan_freedreno.so"), names);

        // A .zip keeps only libraries and the ICD.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // The README is left out, so only the library counts.
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry("lib/libvulkan_panfrost.so")); zip.write(DriverHost.library());
            zip.putNextEntry(new ZipEntry("README")); zip.write("hi".getBytes());
        }
        assertEquals(1, DriverImport.INSTANCE.staged(paths, staging ->
                DriverImport.INSTANCE.unpack$alveria(stream(zipped.toByteArray()), staging, "z.zip")).getLibraries().size());

        // Zstandard is refused with a message saying what to use.
        try {
            // These bytes must throw IllegalStateException, and its message names the accepted
            // formats.
            DriverImport.INSTANCE.staged(paths, staging ->
                    DriverImport.INSTANCE.unpack$alveria(stream(new byte[] {40, -75, 47, -3, 0, 0}), staging, "d.tzst"));
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("use a .tar.gz, .tar.xz or .zip"));
        }
        assertFalse(paths.driverStaging.exists());
    }

    /**
     * This gives unpack a BufferedInputStream over the bytes in memory, which supports mark and
     * reset.
     */
    static BufferedInputStream stream(byte[] bytes) {
        return new BufferedInputStream(new ByteArrayInputStream(bytes));
    }
}
