package app.alveria.ui.screens.saves;

import static app.alveria.core.logs.LauncherRun.click;
import static app.alveria.core.logs.LauncherRun.find;
import static app.alveria.core.logs.LauncherRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import app.alveria.LauncherActivity;
import app.alveria.core.game.Benchmark;
import app.alveria.core.logs.LauncherRun;
import app.alveria.core.system.CpuClocks;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavesDialogTest {
    /** A save archive as the game writes it: level.dat, and a preview.jpg when [picture]. */
    static File save(File saves, String name, boolean picture, long modified) throws Exception {
        saves.mkdirs();
        File file = new File(saves, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(name.replace(".zip", "") + "/level.dat"));
            zip.write(new byte[100]);
            if (picture) {
                Bitmap shot = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
                shot.eraseColor(Color.rgb(90, 140, 60));
                ByteArrayOutputStream jpg = new ByteArrayOutputStream();
                shot.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
                zip.putNextEntry(new ZipEntry(name.replace(".zip", "") + "/preview.jpg"));
                zip.write(jpg.toByteArray());
            }
        }
        file.setLastModified(modified);
        return file;
    }

    static LauncherActivity home() throws Exception {
        LauncherActivity launcher = LauncherRun.launcher();
        LauncherRun.installGame(launcher);
        File saves = new File(launcher.getFilesDir(), "factorio/saves");
        long now = System.currentTimeMillis();
        save(saves, "base.zip", true, now - 3_600_000);
        save(saves, "rail world.zip", false, now - 60_000);
        save(saves, "_autosave1.tmp.zip", false, now);
        launcher.refresh();
        // The "Modified copy" warning (once a process) closes; Home shows.
        if (launcher.getHost().isOpen()) click(launcher, "Continue");
        assertNotNull(find(launcher, "Main menu"));
        return launcher;
    }

    /** Home's "All saves ›": the saves newest first, the picked one's picture, Delete after asking, Play. */
    @Test
    public void browseDeleteAndPlay() throws Exception {
        LauncherActivity launcher = home();
        click(launcher, "All saves \u203a");
        assertEquals("2 saves, newest first", ((TextView) find(launcher, "2 saves, newest first")).getText().toString());
        // The newest is shown first, and it has no picture.
        assertNotNull(find(launcher, "rail world"));
        waitFor("no picture", () -> find(launcher.getWindow().getDecorView(), "No picture in this save") != null);
        click(launcher, "base");
        waitFor("the picture", () -> find(launcher.getWindow().getDecorView(), "No picture in this save") == null);
        // Delete asks first; the list comes back without the save.
        click(launcher, "Delete");
        assertNotNull(find(launcher, "It's gone for good, unless it was exported first."));
        click(launcher, "Delete");
        assertFalse(new File(launcher.getFilesDir(), "factorio/saves/base.zip").exists());
        assertNotNull(find(launcher, "1 save, newest first"));
        // Play closes the list and starts the game, asking for notifications first.
        click(launcher, "Play");
        assertFalse(launcher.getHost().isOpen());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** Benchmark from the saves dialog: the game stand-in times its runs on the save; the dialog shows what benchmark.log measured. */
    @Test
    public void benchmarkASave() throws Exception {
        LauncherActivity launcher = home();
        // A second, bigger save: its updates take longer.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(launcher.getFilesDir(), "factorio/saves/big.zip")))) {
            zip.putNextEntry(new ZipEntry("big/level.dat"));
            byte[] level = new byte[256 * 1024];
            new java.util.Random(1).nextBytes(level);
            zip.write(level);
        }
        click(launcher, "All saves \u203a");
        List<Double> small = benchmark(launcher, "rail world");
        click(launcher, "Copy");
        assertTrue(LauncherRun.clipboard(launcher), LauncherRun.clipboard(launcher).startsWith("Factorio benchmark: rail world, "
                + ups(small) + " (best of 5 \u00d7 1000 updates, no mods) \u00b7 "));
        // Close goes back to the saves.
        click(launcher, "Close");
        List<Double> big = benchmark(launcher, "big");
        assertTrue(small + " " + big, Collections.min(big) > Collections.min(small));
    }

    static String ups(List<Double> runs) {
        return String.format(Locale.ROOT, "%.1f UPS", 1e6 / Collections.min(runs));
    }

    /** Benchmarks the save [name] from the saves list, waits for its 5 runs in benchmark.log and for the dialog to show them; gives them. */
    static List<Double> benchmark(LauncherActivity launcher, String name) throws Exception {
        File log = new File(launcher.getFilesDir(), "logs/benchmark.log");
        log.delete();
        click(launcher, name);
        click(launcher, "Benchmark");
        waitFor("the runs", () -> Benchmark.INSTANCE.runs$alveria(log).size() == 5);
        List<Double> runs = Benchmark.INSTANCE.runs$alveria(log);
        String text = new String(java.nio.file.Files.readAllBytes(log.toPath()));
        assertTrue(text, text.contains("--benchmark " + new File(launcher.getFilesDir(), "factorio/saves/" + name + ".zip").getPath()
                + " --benchmark-ticks 1000 --benchmark-runs 5"));
        waitFor("the result", () -> find(launcher.getWindow().getDecorView(), ups(runs)) != null);
        assertNotNull(find(launcher, "Best of 5 runs of 1000 updates, no mods: "
                + runs.stream().map(r -> r + " ms").collect(Collectors.joining(" \u00b7 "))));
        return runs;
    }

    /** The benchmark's rules: run lines read from the log, UPS from the best run, and the clock lines. */
    @Test
    public void benchmarkRules() throws Exception {
        File log = File.createTempFile("benchmark", ".log");
        java.nio.file.Files.write(log.toPath(), "Performed 1000 updates in 12.5 ms\nother\n  Performed 1000 updates in 8 ms\n".getBytes());
        assertEquals(java.util.Arrays.asList(12.5, 8.0), Benchmark.INSTANCE.runs$alveria(log));
        assertEquals(java.util.Collections.emptyList(), Benchmark.INSTANCE.runs$alveria(new File(log.getPath() + ".none")));
        assertEquals(4000.0, new Benchmark.Result("s", java.util.Arrays.<Number>asList(500, 250.0), java.util.Collections.emptyList()).getUps(), 0);

        BenchmarkDialog dialog = new BenchmarkDialog(LauncherRun.launcher());
        assertEquals("Cores 0-3: up to 1.80 GHz, allowed 1.20 to 1.50 of 2.00",
                dialog.clockLine(new CpuClocks.Group("0-3", 1_800_000, 1_200_000, 1_500_000, 2_000_000)));
        assertEquals("Cores 4-7: up to 2.40 GHz, allowed 1.20 of 3.00",
                dialog.clockLine(new CpuClocks.Group("4-7", 2_400_000, 1_200_000, 1_200_000, 3_000_000)));
        assertEquals("Cores 0-3: up to 2.00 of 2.00 GHz", dialog.clockLine(new CpuClocks.Group("0-3", 2_000_000, 2_000_000, 2_000_000, 2_000_000)));
        // No limit was read: the limit starts above any clock.
        assertEquals("Cores 0-3: up to 0.00 of 2.00 GHz", dialog.clockLine(new CpuClocks.Group("0-3", 0, Long.MAX_VALUE, 0, 2_000_000)));
    }
}
