package app.alveria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/** The launcher as a person starts it, and finding and clicking what it shows. */
final class Launch {
    private Launch() {}

    static Context app() { return RuntimeEnvironment.getApplication(); }

    /** A fresh process's launcher: the once-per-process steps (driver fetch, signing check) run again. */
    static LauncherActivity start() {
        LauncherActivity.Companion.setStarted(false);
        LauncherActivity.Companion.setChecked(false);
        ShadowChoreographer.setPaused(true);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        until(() -> !launcher.getLoading());
        return launcher;
    }

    /** Runs the main looper (and its delayed posts) until [done], for background work; 15 s at most. */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The shown view with this text (or this first line), null when none. */
    static TextView find(View view, String text) {
        for (TextView found : Views.under(view, TextView.class, true)) {
            String shown = found.getText().toString();
            if (shown.equals(text) || shown.startsWith(text + "\n")) return found;
        }
        return null;
    }

    static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    static void click(Activity activity, String text) {
        TextView view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view shows \"" + text + "\"");
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A game archive made by stubs/programs/make-game.sh. */
    static File makeGame(File out) throws Exception {
        Process make = new ProcessBuilder("sh", "stubs/programs/make-game.sh", out.getPath(), "2.0.9").inheritIO().start();
        if (make.waitFor() != 0) throw new AssertionError("make-game.sh failed");
        return out;
    }

    /** The files an import leaves in files/game, without importing. */
    static void installGame() throws Exception {
        File game = new File(app().getFilesDir(), "game");
        write(new File(game, "bin/arm64/factorio"), "#!/bin/sh\n");
        write(new File(game, "data/base/info.json"), "{\"version\": \"2.0.0\"}");
        write(new File(game, "data/base/graphics/entity/a/a.png"), "png");
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        java.nio.file.Files.writeString(file.toPath(), text);
    }
}
