package app.alveria.ui.screens.drivers;

import android.app.Activity;
import android.opengl.GLES20;
import android.view.View;
import android.widget.TextView;
import app.alveria.LauncherActivity;
import app.alveria.Views;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** What the driver tests share: a phone GPU, a local server for the *.example hosts, driver archives, the launcher. */
public final class DriverHost {
    /** This host's GPU, as a phone with an Adreno 740 reports it. */
    @Implements(GLES20.class)
    public static class Adreno {
        @Implementation
        protected static String glGetString(int name) {
            return name == GLES20.GL_RENDERER ? "Adreno (TM) 740" : name == GLES20.GL_VERSION ? "OpenGL ES 3.2 V@0676.0" : "";
        }
    }

    /** Paths served, and the paths asked for. */
    public final Map<String, byte[]> served = new ConcurrentHashMap<>();
    public final List<String> asked = new ArrayList<>();
    private final HttpServer server;

    public DriverHost() throws Exception {
        // As on a phone, a child has run its program by the time ProcessBuilder.start returns
        // (Program.childPid looks for it then); the JDK's default spawns through a helper first.
        System.setProperty("jdk.lang.Process.launchMechanism", "VFORK");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (asked) { asked.add(path); }
            byte[] body = served.get(path);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        server.start();
        System.setProperty("alveria.server", "http://127.0.0.1:" + server.getAddress().getPort());
        // A new process: the catalog is read again and the launcher fetches on its first start.
        reset(Class.forName("app.alveria.core.drivers.Catalog"), "contents", null);
        reset(Class.forName("app.alveria.LauncherActivity"), "started", false);
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("alveria.server");
    }

    private static void reset(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A little ELF file standing for a driver library. */
    public static byte[] library() {
        byte[] bytes = new byte[64];
        bytes[0] = 0x7F; bytes[1] = 'E'; bytes[2] = 'L'; bytes[3] = 'F';
        return bytes;
    }

    /** A .tar.gz driver package: the library under lib/, a link to it, and its ICD json. */
    public static byte[] tarGz(String library) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes))) {
            put(tar, "usr/lib/" + library, library());
            TarArchiveEntry link = new TarArchiveEntry("usr/lib/libvulkan.so.1", TarArchiveEntry.LF_SYMLINK);
            link.setLinkName(library);
            tar.putArchiveEntry(link);
            tar.closeArchiveEntry();
            put(tar, "usr/share/vulkan/icd.d/x.json",
                    "{\"ICD\":{\"library_path\":\"/usr/lib/x.so\",\"api_version\":\"1.3.250\"}}".getBytes());
        }
        return bytes.toByteArray();
    }

    private static void put(TarArchiveOutputStream tar, String name, byte[] data) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        entry.setSize(data.length);
        tar.putArchiveEntry(entry);
        tar.write(data);
        tar.closeArchiveEntry();
    }

    public static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** A catalog entry, as the catalog writes one. */
    public static String entry(String id, String name, String kind, String gpus, String more, String url, byte[] file)
            throws Exception {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"kind\":\"" + kind + "\",\"gpus\":[" + gpus + "]"
                + more + ",\"file\":{\"url\":\"" + url + "\",\"sha256\":\"" + sha256(file) + "\",\"size\":"
                + file.length + "}}";
    }

    public static LauncherActivity launcher() {
        ShadowChoreographer.setPaused(true);
        // Program.start finds its children's pids from this one.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        settle();
        return launcher;
    }

    /**
     * Runs the main thread for one frame: with the choreographer paused, a frame comes only when
     * the clock moves, and a view's layout pass holds posts from other threads back until it comes.
     */
    public static void frame() {
        ShadowLooper.idleMainLooper(17, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Lets background work end and its results reach the main thread. */
    public static void settle() {
        for (int i = 0; i < 200; i++) {
            frame();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        frame();
    }

    /** Waits until a view shows this text, letting the main thread run. */
    public static TextView await(Activity activity, String text) {
        for (int i = 0; i < 2000; i++) {
            frame();
            TextView found = find(activity.getWindow().getDecorView(), text);
            if (found != null) return found;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("never shown: " + text + "\n" + texts(activity));
    }

    /** Clicks the button with this text, or else the row holding it. */
    public static void click(Activity activity, String text) {
        await(activity, text);
        View view = button(activity.getWindow().getDecorView(), text);
        if (view == null) view = await(activity, text);
        // The text may sit in a label inside the button.
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        frame();
    }

    private static View button(View view, String text) {
        for (TextView found : Views.under(view, TextView.class, true)) {
            if (found.isClickable() && found.getText().toString().equals(text)) return found;
        }
        return null;
    }

    public static TextView find(View view, String text) {
        for (TextView found : Views.under(view, TextView.class, true)) {
            if (found.getText().toString().contains(text)) return found;
        }
        return null;
    }

    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (TextView view : Views.under(activity.getWindow().getDecorView(), TextView.class, false)) {
            if (view.getText().length() > 0) out.append(view.isShown() ? "| " : "(hidden) ").append(view.getText()).append('\n');
        }
        return out.toString();
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }
}
