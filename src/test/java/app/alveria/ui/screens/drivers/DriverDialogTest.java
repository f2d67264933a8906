/*
 * Drives the launcher's driver dialog from end to end under Robolectric. The GPU is shadowed as an
 * Adreno 740, and DriverHost serves archives from a local HTTP server. setUp builds one real
 * archive and writes into the app's files a three-entry catalog whose sha256 values match it. Each
 * test starts the launcher, clicks through the dialog by visible text, and waits for status lines
 * while background work finishes. The assertions check both what the screen shows and the files
 * and records the jobs leave. tearDown stops the server and clears its address property.
 */
package app.alveria.ui.screens.drivers;

import static app.alveria.ui.screens.drivers.DriverHost.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import app.alveria.LauncherActivity;
import app.alveria.core.drivers.Catalog;
import app.alveria.core.drivers.DriverCheck;
import app.alveria.core.drivers.DriverRecords;
import app.alveria.core.system.Settings;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The driver jobs, from the launcher's Welcome "Driver" button, on a catalog and archives made here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DriverHost.Adreno.class)
public class DriverDialogTest {
    DriverHost host;
    File files;

    @Before
    public void setUp() throws Exception {
        // A new host also resets the catalog cache and the launcher's started flag, so each test
        // reads catalog.json and fetches as on a first start.
        host = new DriverHost();
        byte[] turnip = tarGz("libvulkan_freedreno.so");
        host.served.put("/files/turnip.tar.gz", turnip);
        files = RuntimeEnvironment.getApplication().getFilesDir();
        // All three entries point at the same bytes and so carry the same sha256. turnip and
        // turnip-24 match this phone's "Adreno (TM) 7*", while turnip-next targets 8* and is
        // marked testing, so it stays out of the normal list.
        write(new File(files, "catalog.json"), "{\"drivers\":["
                + entry("turnip", "Turnip", "mesa_vulkan", "\"Adreno (TM) 7*\"", ",\"version\":\"25.1\"",
                        "https://drivers.example/files/turnip.tar.gz", turnip)
                + "," + entry("turnip-24", "Turnip 24", "mesa_vulkan", "\"Adreno (TM) 7*\"", ",\"priority\":200",
                        "https://drivers.example/files/turnip.tar.gz", turnip)
                + "," + entry("turnip-next", "Turnip next", "mesa_vulkan", "\"Adreno (TM) 8*\"",
                        ",\"family\":{\"gpus\":[\"Adreno (TM) *\"]},\"testing\":true",
                        "https://drivers.example/files/next.tar.gz", turnip)
                + "]}");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The fetch at start, the grouped list, Download (with its sha256 check), Check. */
    @Test
    public void fetchListDownloadCheck() throws Exception {
        // The served catalog is empty and its signature is refused, so the three-entry catalog in
        // the files is the one the dialog lists.
        host.served.put("/releases/download/catalog/catalog.json", "{\"drivers\":[]}".getBytes());
        host.served.put("/releases/download/catalog/catalog.json.sig", new byte[] {48, 6, 2, 1, 1, 2, 1, 1});
        // Consent ON lets the start-up fetch and the later downloads run without asking first.
        new Settings(RuntimeEnvironment.getApplication()).setDriverDownloads(Settings.Consent.ON);
        LauncherActivity launcher = launcher();
        // The served catalog is refused; the one kept in the app's files stays.
        assertTrue(Catalog.INSTANCE.getStatus(), Catalog.INSTANCE.getStatus().matches("not fetched at .*its signature doesn't match"));
        // The .sig path was requested, so the refusal comes from checking the signature, not from
        // a failed request.
        assertTrue(host.asked.contains("/releases/download/catalog/catalog.json.sig"));

        click(launcher, "Driver");
        String list = texts(launcher);
        // texts prefixes shown views with "| ". That makes "| Turnip\n25.1\n| In use" a view
        // holding name and version, followed by its In use label, inside the "For your GPU" group
        // and before "For any GPU".
        assertTrue(list, list.contains("Graphics driver   Adreno (TM) 740 · Android 15"));
        assertTrue(list, list.indexOf("For your GPU") < list.indexOf("| Turnip\n25.1\n| In use")
                && list.indexOf("| Turnip\n25.1") < list.indexOf("For any GPU"));
        assertFalse(list, list.contains("Turnip next"));
        assertTrue(list, list.contains("first in line for this GPU"));

        click(launcher, "Turnip 24");
        click(launcher, "Download");
        // Download checks the sha256, unpacks and chooses the driver. The kept folder gets the
        // library, the libvulkan.so.1 link and an icd.json that carries the archive's api_version,
        // and a driverChecks record is stored.
        await(launcher, "Turnip 24 is chosen. The game uses it when Factorio next starts.");
        File kept = new File(files, "drivers/turnip-24");
        assertTrue(new File(kept, "libvulkan_freedreno.so").exists());
        assertTrue(new File(kept, "libvulkan.so.1").exists());
        assertTrue(new String(Files.readAllBytes(new File(kept, "icd.json").toPath())).contains("1.3.250"));
        assertTrue(new DriverRecords(launcher).read("driverChecks").has("turnip-24"));

        // Check runs the driver check again; its log must hold a speedtest line.
        click(launcher, "Check");
        await(launcher, ". Logs has the details.");
        assertTrue(new String(Files.readAllBytes(new File(files, "logs/drivercheck.log").toPath())).contains("speedtest: "));
    }

    /** Download and check on the MobileGlues route: its check is the speed test of alveria-speedtest-sdl, which passes; the driver is chosen. */
    @Test
    public void mobileGluesFromTheCatalog() throws Exception {
        byte[] glues = tarGz("libmobileglues.so");
        host.served.put("/files/glues.tar.gz", glues);
        // Made for another GPU, so the phone's pick stays Turnip; the MobileGlues route takes any GPU.
        write(new File(files, "catalog.json"), "{\"drivers\":[" + entry("turnip", "Turnip", "mesa_vulkan", "\"Adreno (TM) 7*\"", "",
                "https://drivers.example/files/turnip.tar.gz", host.served.get("/files/turnip.tar.gz")) + "," + entry("glues",
                "MobileGlues", "mobileglues", "\"Mali-G*\"", ",\"version\":\"1.3\"", "https://drivers.example/files/glues.tar.gz", glues) + "]}");
        new Settings(RuntimeEnvironment.getApplication()).setDriverDownloads(Settings.Consent.ON);
        LauncherActivity launcher = launcher();
        click(launcher, "Driver");
        // MobileGlues is listed even though its gpus do not match this Adreno. Download goes on to
        // its speed-test check, whose kept result has a non-empty speed.
        click(launcher, "MobileGlues");
        click(launcher, "Download");
        await(launcher, "MobileGlues is chosen. The game uses it when Factorio next starts.");
        assertFalse(DriverCheck.kept(launcher, "glues").getSpeed().isEmpty());
        assertTrue(new String(Files.readAllBytes(new File(files, "logs/drivercheck.log").toPath())).contains("speedtest: "));
    }

    /** Downloads off then on, test drivers, and Use with downloads off; a damaged download is refused. */
    @Test
    public void downloadsOffThenOnAndTestDrivers() throws Exception {
        // With consent OFF, the dialog shows a banner, and Download refuses with a pointer to it
        // instead of fetching.
        new Settings(RuntimeEnvironment.getApplication()).setDriverDownloads(Settings.Consent.OFF);
        LauncherActivity launcher = launcher();
        click(launcher, "Driver");
        await(launcher, "Downloads are off");
        click(launcher, "Turnip 24");
        click(launcher, "Download");
        await(launcher, "Driver downloads are off: turn them on above.");

        // Turn on stores ON and removes the banner without reopening the dialog.
        click(launcher, "Turn on");
        assertNull(find(launcher.getWindow().getDecorView(), "Downloads are off"));
        assertEquals(Settings.Consent.ON, new Settings(launcher).getDriverDownloads());

        // Different bytes under the same path make the download's sha256 differ from the
        // catalog's. It is refused, and nothing is kept under drivers/turnip-24.
        host.served.put("/files/turnip.tar.gz", tarGz("libvulkan_other.so"));
        click(launcher, "Turnip 24");
        click(launcher, "Download");
        await(launcher, "Turnip 24 came down damaged: its sha256 doesn't match");
        assertFalse(new File(files, "drivers/turnip-24").exists());

        // Clicking the Graphics driver heading reveals the testing drivers, which are listed under
        // "To try".
        find(launcher.getWindow().getDecorView(), "Graphics driver").performClick();
        await(launcher, "Test drivers shown.");
        String list = texts(launcher);
        assertTrue(list, list.indexOf("To try") < list.indexOf("Turnip next"));
    }

    /** Import a driver file through the picker, then remove it. */
    @Test
    public void importRemove() throws Exception {
        LauncherActivity launcher = launcher();
        click(launcher, "Driver");
        // Import opens an ACTION_OPEN_DOCUMENT picker. The file is placed in the cache, and its
        // file Uri is handed back as the result, as a picker would return it.
        click(launcher, "Import");
        File picked = new File(launcher.getCacheDir(), "picked/mesa.tar.gz");
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), tarGz("libvulkan_panfrost.so"));
        Intent asked = Shadows.shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        Shadows.shadowOf(launcher).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // A panfrost library is named PanVK and listed under Imported, and it is kept in a folder
        // whose id starts with imported-.
        await(launcher, "Added PanVK.");
        String list = texts(launcher);
        assertTrue(list, list.indexOf("Imported") < list.indexOf("PanVK"));
        String id = new File(files, "drivers").list((dir, name) -> name.startsWith("imported-"))[0];

        // Remove deletes that folder, and the Imported group disappears with it.
        click(launcher, "Remove");
        assertFalse(new File(files, "drivers/" + id).exists());
        assertNull(find(launcher.getWindow().getDecorView(), "Imported"));
    }
}
