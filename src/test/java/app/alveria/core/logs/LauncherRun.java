package app.alveria.core.logs;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import app.alveria.LauncherActivity;
import app.alveria.Views;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** The set-up the logs, saves and results tests share: the launcher, clicks by text, the stand-in server. */
public final class LauncherRun {
    private LauncherRun() {}

    /** The launcher as the app's start shows it (behind the "Modified copy" dialog). */
    public static LauncherActivity launcher() {
        ShadowChoreographer.setPaused(true);
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return launcher;
    }

    /** The game imported the way the import leaves it: the stand-in archive (of [version], when given) unpacked into files/game. */
    public static void installGame(Context context, String... version) throws Exception {
        File work = Files.createTempDirectory("game").toFile();
        run("sh", "stubs/programs/make-game.sh", new File(work, "game.tar.xz").getPath(), version.length > 0 ? version[0] : "");
        run("tar", "-C", work.getPath(), "-xJf", new File(work, "game.tar.xz").getPath());
        File game = new File(context.getFilesDir(), "game");
        if (!new File(work, "factorio").renameTo(game)) throw new IllegalStateException("no game");
    }

    /** The last shown view whose text is [text], or null. */
    public static View find(View root, String text) {
        View found = null;
        for (TextView view : Views.under(root, TextView.class, true)) {
            if (text.contentEquals(view.getText())) found = view;
        }
        return found;
    }

    public static View find(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("nothing shows \"" + text + "\"");
        return view;
    }

    /** Clicks what shows [text] (or the row holding it, when the text itself takes no clicks). */
    public static void click(Activity activity, String text) {
        View view = find(activity, text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        if (!view.performClick()) throw new AssertionError(text + " took no click");
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until [done] holds, for background work that posts back. */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        waitFor(what, 15, done);
    }

    public static void waitFor(String what, int seconds, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
            // Posts from other threads carry their own clock: the main looper's must move on to reach them.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    public static String clipboard(Context context) {
        return context.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + " failed");
    }

    /** stubs/server/server.py on a free port; the *.example hosts point at it (alveria.server). */
    public static final class Server implements AutoCloseable {
        public final File received;
        private final Process process;

        public Server() throws Exception {
            File root = Files.createTempDirectory("server").toFile();
            received = new File(root, "received");
            process = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "0", "--catalog", root.getPath(),
                    "--files", root.getPath(), "--received", received.getPath())
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String first = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            System.setProperty("alveria.server", first.substring(first.indexOf("http://")));
        }

        /** The bodies received so far, oldest first. */
        public List<String> bodies() throws Exception {
            List<String> bodies = new ArrayList<>();
            File[] files = received.listFiles((dir, name) -> name.endsWith(".body"));
            if (files == null) return bodies;
            java.util.Arrays.sort(files);
            for (File file : files) bodies.add(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            return bodies;
        }

        public String headers(int number) throws Exception {
            return new String(Files.readAllBytes(new File(received, String.format("%04d.json", number)).toPath()), "UTF-8");
        }

        @Override
        public void close() {
            System.clearProperty("alveria.server");
            process.destroy();
        }
    }
}
