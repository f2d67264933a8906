/*
 * Tests GameResults reports and Reports excerpts. GameResults.finish is checked against a local
 * LauncherRun.Server, once without share consent and once with it. A full launch from a save
 * checks that frame rates get sampled. collect's rules cover outcome, driver choice, version and
 * setup. Excerpt text and save-name masking are checked last. State is shared through Settings
 * prefs and through GameResults' rates list, which tests fill under its lock and clear in finally.
 */
package app.alveria.core.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import org.robolectric.RuntimeEnvironment;
import app.alveria.LauncherActivity;
import app.alveria.core.drivers.Drivers;
import app.alveria.core.game.Session;
import app.alveria.core.system.Http;
import app.alveria.core.system.Paths;
import app.alveria.core.system.Settings;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameResultsTest {
    final Context context = RuntimeEnvironment.getApplication();
    final Paths paths = new Paths(context);
    /**
     * The prefs that hold the pending pieces of a result: resultControls, keptResult,
     * resultDriverWhy and resultSetup.
     */
    final SharedPreferences prefs = Settings.Companion.prefs(context);

    /**
     * Writes the game log that finish reads the Factorio version from.
     */
    void gameLog(String text) throws Exception {
        paths.logs.mkdirs();
        Files.write(paths.gameLog.toPath(), text.getBytes("UTF-8"));
    }

    /** After a game that failed: nothing leaves without consent; with it, the report carries what collect gathers and the logs. */
    @Test
    public void sharesResultsAfterAGame() throws Exception {
        gameLog("   0.000 Factorio 2.0.0 (build 1, linux64, full, arm64)\n   1.000 Loading mod x from .mods-archive/x.zip\n   2.000 after\n");
        // keptResult is set, so the test can show that finish removes it even when nothing is
        // sent.
        prefs.edit().putString("resultControls", "{\"input\":\"PAD\",\"mode\":\"Gamepad\",\"touch\":\"direct\",\"connected\":[{\"name\":\"Pad\"}]}")
                .putString("keptResult", "{}").apply();
        // An id kept under the old key goes on under "resultsId".
        Http.prefs(context).edit().putString("reportInstallation", "old-id").apply();
        // Sorted, these are 30, 50, 60. The sample at index n/2 (50) and the one at index n/10
        // (30) match the FPS and lowest-tenth figures asserted below.
        synchronized (GameResults.INSTANCE.getRates()) { GameResults.INSTANCE.getRates().addAll(Arrays.asList(60f, 30f, 50f)); }
        try (LauncherRun.Server server = new LauncherRun.Server()) {
            // With consent OFF, finish sends nothing but still drops keptResult.
            new Settings(context).setShareResults(Settings.Consent.OFF);
            GameResults.INSTANCE.finish(context, paths, "cpu", GameResults.Outcome.FAILED, "It crashed");
            assertFalse(prefs.contains("keptResult"));
            assertEquals(0, server.bodies().size());

            new Settings(context).setShareResults(Settings.Consent.ON);
            GameResults.INSTANCE.finish(context, paths, "cpu", GameResults.Outcome.FAILED, "It crashed");
            // Sending doesn't finish within finish's call, so the test polls the server.
            LauncherRun.waitFor("the results", () -> { try { return server.bodies().size() == 1; } catch (Exception e) { throw new RuntimeException(e); } });
            String body = server.bodies().get(0);
            // The body is multipart. The JSON report runs from the "{" after the first blank line
            // to the "}" before the next "--" boundary; the +4 skips "\r\n\r\n".
            JSONObject report = new JSONObject(body.substring(body.indexOf("\r\n\r\n{") + 4, body.indexOf("}\r\n--") + 1));
            // The report names the found driver, or plain "cpu" when the driver list doesn't know
            // it.
            String driver = Drivers.INSTANCE.find(context, "cpu") == null ? "cpu" : Drivers.INSTANCE.find(context, "cpu").getName();
            assertTrue(report.getString("STACK_TRACE"), report.getString("STACK_TRACE").startsWith(driver + " (failed): GPU unknown\nIt crashed\nFPS 50 (lowest tenth 30) over 0.3 minutes drawn\nControls: Gamepad, touch direct\nConnected: Pad"));
            JSONObject data = report.getJSONObject("CUSTOM_DATA");
            assertEquals("failed", data.getString("outcome"));
            assertEquals("2.0.0 (build 1, linux64, full, arm64)", data.getString("factorio"));
            assertEquals(50, data.getInt("fps"));
            assertEquals(30, data.getInt("fpsLow"));
            // The id stored under the old key is reused and the old key removed.
            assertEquals("old-id", report.getString("INSTALLATION_ID"));
            assertFalse(Http.prefs(context).contains("reportInstallation"));
            // A failed game carries the logs, each line cut at the mods archive.
            String logs = body.substring(body.indexOf("filename=\"pocket-foundry-logs.txt\""));
            // The rest of any line after ".mods-archive/" is replaced by "<line omitted>".
            assertTrue(logs, logs.contains("Factorio 2.0.0 (build 1") && logs.contains("Loading mod x from .mods-archive/<line omitted>") && logs.contains("2.000 after"));
        } finally {
            synchronized (GameResults.INSTANCE.getRates()) { GameResults.INSTANCE.getRates().clear(); }
        }
    }

    /** Results after a game played from a save: its map lines start the frame sampler; the report has the sampled FPS and the game's own version. */
    @Test
    public void sharesAGamePlayedFromASave() throws Exception {
        // A real launcher with game version 2.7.13 installed.
        LauncherActivity launcher = LauncherRun.launcher();
        LauncherRun.installGame(launcher, "2.7.13");
        paths.saves.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(paths.saves, "my base.zip")))) {
            zip.putNextEntry(new ZipEntry("my base/level.dat"));
            // A save holding one 100-byte level.dat; the launcher lists it as "Continue  my base".
            zip.write(new byte[100]);
        }
        new Settings(context).setShareResults(Settings.Consent.ON);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launcher.refresh();
        // A dialog may be open after refresh; Continue dismisses it before the test presses
        // anything else.
        if (launcher.getHost().isOpen()) LauncherRun.click(launcher, "Continue");
        try (LauncherRun.Server server = new LauncherRun.Server()) {
            LauncherRun.click(launcher, "Continue  my base");
            // Waits up to 40 seconds for one sampled rate, the sign that the game drew its map.
            LauncherRun.waitFor("a sampled frame rate", 40, () -> { synchronized (GameResults.INSTANCE.getRates()) { return !GameResults.INSTANCE.getRates().isEmpty(); } });
            LauncherRun.click(launcher, "Quit");
            LauncherRun.click(launcher, "Quit");
            LauncherRun.waitFor("the results", () -> { try { return server.bodies().size() == 1; } catch (Exception e) { throw new RuntimeException(e); } });
            // A played game sends the report alone, no logs.
            JSONObject data = new JSONObject(server.bodies().get(0)).getJSONObject("CUSTOM_DATA");
            // With no logs part, the whole body parses as the JSON report.
            assertEquals(data.toString(), "played", data.getString("outcome"));
            // A range instead of an exact value, since the rate is sampled from a running game.
            assertTrue(data.toString(), data.getInt("fps") >= 50 && data.getInt("fps") <= 60);
            assertEquals("2.7.13 (build 1, linux64, full, arm64)", data.getString("factorio"));
        } finally {
            // Runs even if a step fails, so no game or server outlives the test.
            Session.INSTANCE.stopServers();
            if (Session.game != null) Session.game.getProgram().process.destroyForcibly().waitFor();
            synchronized (GameResults.INSTANCE.getRates()) { GameResults.INSTANCE.getRates().clear(); }
        }
    }

    /** collect's rules: a played game without frames is "no map loaded", a kept driver choice counts only for its driver, kept settings win. */
    @Test
    public void collectRules() throws Exception {
        // The driver choice is recorded for "other" while results are collected for "cpu". The
        // sprites value isn't a known quality.
        prefs.edit().putString("resultDriverWhy", "{\"driver\":\"other\",\"byPlayer\":true,\"words\":\"picked\"}")
                .putString("resultSetup", "{\"resolution\":\"1280x720\",\"frameRate\":30,\"sprites\":\"nonsense\"}").apply();
        // The outcome is PLAYED with no frames, and the version line lacks the "Factorio " prefix
        // the parser keeps the rest of.
        Played played = GameResults.INSTANCE.collect(context, "cpu", GameResults.Outcome.PLAYED, null,
                Collections.<Float>emptyList(), "no version here", null);
        // A played game with no sampled frames turns into NO_MAP.
        assertEquals(GameResults.Outcome.NO_MAP, played.outcome);
        assertNull(played.choice);
        assertEquals("", played.factorio);
        assertEquals("1280x720", played.setup.resolution);
        assertEquals(30, played.setup.frameRate);
        // The unreadable "nonsense" falls back to HIGH.
        assertEquals(Settings.SpriteQuality.HIGH, played.setup.sprites);
        assertNull(played.controls.getInput());

        // This time the choice is for "cpu", so it counts. With resultSetup removed, the setup
        // comes from the current Settings.
        prefs.edit().putString("resultDriverWhy", "{\"driver\":\"cpu\",\"byPlayer\":false,\"words\":\"the only one\"}").remove("resultSetup").apply();
        played = GameResults.INSTANCE.collect(context, "cpu", GameResults.Outcome.STOPPED, "ended",
                Arrays.asList(10f, 20f, 30f, 40f, 50f, 60f, 70f, 80f, 90f, 100f, 110f, 120f), "Factorio 1.2.3 (build 45, x)", null);
        assertEquals(GameResults.Outcome.STOPPED, played.outcome);
        assertEquals("the only one", played.choice.map);
        assertFalse(played.choice.full);
        assertEquals("1.2.3 (build 45, x)", played.factorio);
        assertEquals(new Settings(context).getFrameRate(), played.setup.frameRate);
        // Twelve samples from 10 to 120: index 12/2 = 6 is 70, and index 12/10 = 1 is 20.
        assertEquals(70, played.fps);
        assertEquals(20, played.fpsLow);
        // Twelve samples give exactly 1.0 minutes drawn.
        assertEquals(1.0, played.minutesDrawn, 0);

        // The drivers' outcomes map onto the report's words.
        assertEquals(GameResults.Outcome.PLAYED, GameResults.Outcome.of(Drivers.Outcome.RAN));
        assertEquals(GameResults.Outcome.DIDNT_START, GameResults.Outcome.of(Drivers.Outcome.DIDNT_START));
        assertEquals("didn't start", GameResults.Outcome.of(Drivers.Outcome.DIDNT_START).getWords());
        assertEquals(GameResults.Outcome.FAILED, GameResults.Outcome.of(Drivers.Outcome.FAILED));
    }

    /** The excerpt rules: head and tail with a marker for what is left out, the kept copy reread only when the file changes, save names masked. */
    @Test
    public void excerptsAndMasks() throws Exception {
        File log = new File(paths.logs, "some.log");
        paths.logs.mkdirs();
        // The first number is the tail line count and the second the head count. The ten-line file
        // below keeps 2 at the head and 3 at the tail, leaving out 5.
        Reports.Excerpt excerpt = new Reports.Excerpt(p -> log, 3, 2);
        // A missing file reads as "(none yet)", and an empty one as "(empty)".
        assertEquals("\u2500\u2500 some.log \u2500\u2500\n(none yet)", excerpt.read(paths));
        Files.write(log.toPath(), new byte[0]);
        assertEquals("\u2500\u2500 some.log \u2500\u2500\n(empty)", excerpt.read(paths));
        Files.write(log.toPath(), "1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n".getBytes());
        assertEquals("\u2500\u2500 some.log \u2500\u2500\n1\n2\n\u2026 5 lines: Report sends them all \u2026\n8\n9\n10", excerpt.read(paths));
        Files.write(log.toPath(), "a\nb\nc\nd\n".getBytes());
        // Four lines fit within 2 + 3, so the whole file shows with no marker. The changed content
        // proves the file was reread.
        assertEquals("\u2500\u2500 some.log \u2500\u2500\na\nb\nc\nd", excerpt.read(paths));
        // read given a File returns the lines without the header line.
        assertEquals("a\nb\n\u2026 2 lines: Report sends them all \u2026", new Reports.Excerpt(p -> log, 0, 2).read(log));
        assertEquals("\u2026 2 lines: Report sends them all \u2026\nc\nd", new Reports.Excerpt(p -> log, 2, 0).read(log));

        // SAVE keeps group 1, the folder path up to "saves/", and masks the file name, spaces
        // included; the trailing quote stays.
        assertEquals("/x/saves/(save).zip and /x/saves/(save).zip\"", Reports.Companion.getSAVE()
                .replace("/x/saves/my base.zip and /x/saves/b.zip\"", "$1(save).zip"));
        // A zip inside a subfolder of saves is not masked.
        assertEquals("/saves/dir/a.zip", Reports.Companion.getSAVE().replace("/saves/dir/a.zip", "$1(save).zip"));
    }
}
