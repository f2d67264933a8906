/*
 * Drives the launcher end to end through PlayHost, using a game built by make-game.sh and real
 * processes. It covers starting from Main menu and ending by kill, Quit, the notification's action
 * and a task swipe. It also covers the memory warning before a large save and the explanation
 * after Android closed the app. Each test waits on Session state or on a started MainActivity with
 * host.until. The @After method kills the remaining processes and resets Session, so one test's
 * game never carries into the next.
 */
package app.alveria.core.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.system.Os;
import android.system.OsConstants;
import app.alveria.core.system.Settings;
import com.termux.x11.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Playing, from the launcher: short method names, the socket paths under the test's folder must stay short. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /**
     * A fresh host per test. Its constructor pauses the Robolectric choreographer and sets the
     * shadow pid to this JVM's pid.
     */
    final PlayHost host = new PlayHost();

    @After
    public void end() throws Exception { host.end(); }

    /** Main menu: the permission step, the chain, the game screen, the notification, Resume, then an ending and its review. */
    @Test
    public void play() throws Exception {
        host.imported().launch();
        host.click("Main menu");
        // Main menu asks for the notification permission first. The test denies it and expects the
        // game to start anyway.
        ShadowActivity.PermissionsRequest asked = shadowOf(host.launcher).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        host.launcher.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // Waits for the chain to open the game screen, the termux-x11 MainActivity. The game
        // process, the X socket and the window manager must all be up by then.
        host.until(20, () -> host.started(MainActivity.class) != null);
        Session.Game game = Session.game;
        assertTrue(game.getProgram().process.isAlive());
        assertTrue(host.paths.xSocket.exists());
        assertTrue(Session.INSTANCE.getWm().process.isAlive());

        // Robolectric records the started GameService without running it, so the test builds the
        // service from that intent and delivers a start command to raise its notification.
        Intent service = shadowOf(host.app).getNextStartedService();
        assertEquals(GameService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(GameService.class, service).create().startCommand(0, 1);
        Notification shown = shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Factorio", shown.extras.getString(Notification.EXTRA_TITLE));
        // The notification carries exactly one action button.
        assertEquals(1, shown.actions.length);

        // Resume on the launcher must start the game screen again.
        host.click("Resume");
        assertNotNull(host.started(MainActivity.class));

        // Android ends the game for memory once it plays.
        host.until(10, game::getWindowOpened);
        Settings settings = new Settings(host.app);
        Settings.SpriteQuality before = settings.getSpriteQuality();
        // SIGKILL ends the process with status 137 (128 + 9). The ending rules read this status as
        // the phone running out of memory.
        Os.kill(game.getProgram().pid, OsConstants.SIGKILL);
        host.until(10, () -> Session.getState() == Session.State.STOPPED);
        // After STOPPED, Session no longer holds an X server process.
        assertNull(Session.INSTANCE.getXServer());
        String screen = host.texts();
        assertTrue(screen, screen.contains("The phone ran out of memory"));

        // Back on the launcher, the lowered sprites are up for review; Put back restores them.
        assertNotEquals(before, settings.getSpriteQuality());
        // Pausing and resuming the launcher makes it show the review of the lowered sprite
        // quality.
        host.controller.pause().resume();
        assertTrue(host.texts().contains("Changed for the next game"));
        host.click("Put back");
        assertEquals(before, settings.getSpriteQuality());
        // After Put back, no change is pending, and the review dialog is closed.
        assertNull(GameFilesKt.pending(host.app));
        assertFalse(host.launcher.getHost().isOpen());
        // Keep ends the review and leaves the change made.
        GameFilesKt.around(host.app, () -> "why", () -> { settings.setSpriteQuality(Settings.SpriteQuality.LOW); return null; });
        // around recorded a new pending change with the reason "why". Resuming therefore shows the
        // review again, this time answered with Keep.
        host.controller.pause().resume();
        host.click("Keep");
        assertNull(GameFilesKt.pending(host.app));
        assertEquals(Settings.SpriteQuality.LOW, settings.getSpriteQuality());
    }

    /** Quit from Home ends the game and its servers. */
    @Test
    public void quit() throws Exception {
        host.imported().launch();
        // Granting the permission in advance skips the permission request that play walks through.
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.click("Main menu");
        host.until(20, () -> host.started(MainActivity.class) != null);
        Session.Game game = Session.game;
        Process x = Session.INSTANCE.getXServer();
        host.click("Quit");
        // The second press confirms on the screen that the first Quit opens.
        host.click("Quit");
        host.until(15, () -> Session.getState() == Session.State.STOPPED);
        assertFalse(game.getProgram().process.isAlive());
        // The X server must exit on its own within five seconds of the game quitting.
        assertTrue(x.waitFor(5, java.util.concurrent.TimeUnit.SECONDS));
        // The game's own "Quitting: " line in game.log shows it closed through Quit.
        assertTrue(new String(java.nio.file.Files.readAllBytes(host.paths.gameLog.toPath())).contains("Quitting: "));
    }

    /** Continue with a save bigger than the phone's memory: the warning comes first. */
    @Test
    public void memory() throws Exception {
        host.imported();
        host.paths.saves.mkdirs();
        // The entries are empty, so only their count of 4000 makes the save large. The asserted
        // estimate is accepted as starting with either 58 or 59.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(host.paths.saves, "big.zip")))) {
            for (int i = 0; i < 4000; i++) { zip.putNextEntry(new ZipEntry("big/level.dat" + i)); zip.closeEntry(); }
        }
        host.launch();
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.click("Continue  big");
        String screen = host.texts();
        assertTrue(screen, screen.contains("Short of memory"));
        assertTrue(screen, screen.contains("It needs about 59.") || screen.contains("It needs about 58."));
        // The warning comes before any start, so no game exists.
        assertNull(Session.game);
    }
    /** Android closed the app while the game played; the next start explains it on Home. */
    @Test
    public void last() throws Exception {
        host.imported().launch();
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.click("Main menu");
        host.until(20, () -> host.started(MainActivity.class) != null);
        // Waits for the window so the launch has written its full record before the copy below.
        host.until(10, Session.game::getWindowOpened);
        // A killed app runs no ending: the record stays as the launch wrote it.
        android.content.SharedPreferences prefs = app.alveria.core.system.Http.INSTANCE.prefs(host.app);
        // The prefs are copied before host.end, whose teardown may change them, and written back
        // after. The stored record then looks as an app killed mid-game left it.
        java.util.Map<String, ?> record = new java.util.HashMap<>(prefs.getAll());
        host.end();
        android.content.SharedPreferences.Editor back = prefs.edit().clear();
        // Only Long and Boolean values keep their type; any other value is written back as its
        // string.
        record.forEach((key, value) -> { if (value instanceof Long) back.putLong(key, (Long) value);
            else if (value instanceof Boolean) back.putBoolean(key, (Boolean) value); else back.putString(key, String.valueOf(value)); });
        back.commit();
        // Fakes Android's exit record: a low-memory exit timestamped one second after gameOpened,
        // so it falls after the launch.
        shadowOf(host.app.getSystemService(android.app.ActivityManager.class)).addApplicationExitInfo(
                org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                        .setProcessName(host.app.getPackageName()).setTimestamp(prefs.getLong("gameOpened", 0) + 1000)
                        .setReason(android.app.ApplicationExitInfo.REASON_LOW_MEMORY).build());
        // Runs the start-up check as on a fresh start of the app, which reads the exit record.
        Session.INSTANCE.sessionStarted(host.app);
        host.launch();
        String screen = host.texts();
        assertTrue(screen, screen.contains("The phone ran out of memory while"));
    }
    /** The notification's Quit action, then a swipe-away of the game's task: both end the game. */
    @Test
    public void swipe() throws Exception {
        host.imported().launch();
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.click("Main menu");
        host.until(20, () -> host.started(MainActivity.class) != null);
        Session.Game game = Session.game;
        // get() returns the created service, so the test can call its lifecycle methods directly.
        GameService service = Robolectric.buildService(GameService.class, shadowOf(host.app).getNextStartedService()).create().get();
        // The Quit intent moves the session to QUITTING at once, before the processes have ended.
        service.onStartCommand(new Intent(host.app, GameService.class).setAction("dev.alveria.QUIT"), 0, 2);
        assertEquals(Session.State.QUITTING, Session.getState());
        host.until(15, () -> Session.getState() == Session.State.STOPPED);
        assertFalse(game.getProgram().process.isAlive());

        host.click("Main menu");
        host.until(20, () -> host.started(MainActivity.class) != null);
        // onTaskRemoved stands for swiping the game's task away. The gameQuit flag must be set by
        // the time the call returns.
        service.onTaskRemoved(new Intent(host.app, MainActivity.class));
        assertTrue(app.alveria.core.system.Http.INSTANCE.prefs(host.app).getBoolean("gameQuit", false));
        host.until(15, () -> Session.getState() == Session.State.STOPPED);
        // Results a swipe kept when the app didn't outlive it go out on the next start.
        new Settings(host.app).setShareResults(Settings.Consent.ON);
        // Stores a result under keptResult, as a swipe does. The next sessionStarted must send it
        // to the local server and remove the key.
        app.alveria.core.logs.GameResults.INSTANCE.keep(service, "cpu");
        try (app.alveria.core.logs.LauncherRun.Server server = new app.alveria.core.logs.LauncherRun.Server()) {
            Session.INSTANCE.sessionStarted(host.app);
            host.until(10, () -> server.bodies().size() == 1);
        }
        assertFalse(Settings.Companion.prefs(host.app).contains("keptResult"));
    }
}
