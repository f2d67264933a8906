package app.alveria.core.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import app.alveria.LauncherActivity;
import app.alveria.Views;
import app.alveria.core.runtime.Program;
import app.alveria.core.system.Paths;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** The host's part of a play test: the game imported, the launcher shown, views found by text, and every process ended. */
final class PlayHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Paths paths = new Paths(app);
    ActivityController<LauncherActivity> controller;
    LauncherActivity launcher;

    PlayHost() {
        ShadowChoreographer.setPaused(true);
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
    }

    /** The game as importGame leaves it: a make-game.sh archive unpacked into files/game. */
    PlayHost imported() throws Exception {
        File archive = new File(app.getCacheDir(), "game.tar.xz");
        run("sh", "stubs/programs/make-game.sh", archive.getPath());
        paths.game.mkdirs();
        run("tar", "-xJf", archive.getPath(), "-C", paths.game.getPath(), "--strip-components=1");
        return this;
    }

    LauncherActivity launch() {
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        launcher = controller.get();
        ShadowLooper.idleMainLooper();
        // The "Modified copy" warning and the first-run questions: the player presses Back.
        while (launcher.getHost().isOpen()) launcher.onBackPressed();
        ShadowLooper.idleMainLooper();
        return launcher;
    }

    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + " failed");
    }

    /**
     * Runs the main looper until [done] holds, for up to [seconds]. Results posted from other
     * threads come due on the looper's clock, so the clock moves on with the wait.
     */
    void until(double seconds, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; screen:\n" + texts());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The next started activity of [type], skipping others; null when none was started. */
    Intent started(Class<?> type) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) return next;
        }
        return null;
    }

    /** The shown, clickable view that holds [text] (dialogs first), or null. */
    static View find(View view, String text) {
        View found = null;
        for (TextView shown : Views.under(view, TextView.class, true)) {
            if (shown.getText().toString().startsWith(text)) found = shown;
        }
        while (found != null && !found.isClickable() && found.getParent() instanceof View) found = (View) found.getParent();
        return found;
    }

    void click(String text) {
        View view = find(launcher.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view says " + text + "; screen:\n" + texts());
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    String texts() {
        StringBuilder out = new StringBuilder();
        for (TextView view : Views.under(launcher.getWindow().getDecorView(), TextView.class, true)) {
            if (view.getText().length() > 0) out.append(view.getText()).append('\n');
        }
        return out.toString();
    }

    /** Ends what the chain started (the game, the window manager and the X server), waits for them, and forgets the session. */
    void end() throws Exception {
        Session.Game game = Session.game;
        Process x = Session.INSTANCE.getXServer();
        Program wm = Session.INSTANCE.getWm();
        Session.INSTANCE.stopServers();
        for (Process p : new Process[] {game == null ? null : game.getProgram().process, wm == null ? null : wm.process, x}) {
            if (p == null) continue;
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly();
            p.waitFor();
        }
        Session.game = null;
        Session.lastGame = null;
        Session.INSTANCE.changeState(Session.State.STOPPED);
        ShadowLooper.idleMainLooper();
    }
}
