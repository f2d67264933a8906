package app.alveria.ui.screens.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.InputDevice;
import android.hardware.input.InputManager;
import app.alveria.LauncherActivity;
import app.alveria.core.controller.InputBridge;
import app.alveria.core.controller.VirtualPad;
import app.alveria.core.game.Session;
import app.alveria.core.logs.MemoryWatch;
import app.alveria.core.logs.ScreenLog;
import app.alveria.core.runtime.Program;
import app.alveria.core.system.Paths;
import com.termux.x11.MainActivity;
import java.io.ByteArrayOutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/**
 * A game session as Session.start leaves it (the stand-in X server, the sound and input bridges, a
 * game process, state RUNNING), the game's end of the input socket, and the game screen opened
 * the way the launcher opens it.
 */
final class GameHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Paths paths = new Paths(app);
    /** The game's end of the input socket: what SDL in the game reads. */
    SocketChannel game;
    Process process;
    ActivityController<MainActivity> controller;
    MainActivity screen;

    GameHost() {
        ShadowChoreographer.setPaused(true);
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
    }

    GameHost session() throws Exception {
        paths.logs.mkdirs();
        ScreenLog.INSTANCE.setFile(paths.screenLog);
        Session.INSTANCE.startXServer(app, paths);
        Session.INSTANCE.startBridges(app, paths);
        process = new ProcessBuilder("sleep", "60").start();
        Session.game = new Session.Game(new Program(process, (int) process.pid()), "test", false, new MemoryWatch());
        Session.INSTANCE.setState(Session.State.RUNNING);
        game = SocketChannel.open(UnixDomainSocketAddress.of(paths.inputSocket.toPath().toRealPath()));
        until(5, () -> InputBridge.client != null);
        return this;
    }

    /** Resume from the launcher: LauncherActivity.showGame, then the activity it asked for. */
    MainActivity open() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).create().get();
        launcher.showGame();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The game screen draws when asked to, unlike the launcher's backdrop: frames may come.
        ShadowChoreographer.setPaused(false);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        screen = controller.get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** A device registered with the input manager, as InputDevice.getDevice finds it. */
    InputDevice device(int id, int sources, boolean external) {
        InputDevice device = new InputDevice.Builder().setId(id).setName("pad " + id).setDescriptor("pad" + id)
                .setSources(sources).setExternal(external).setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).build();
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(device);
        return device;
    }

    /** The messages that reached the game since the last call, as text: "B 0 1 0". */
    String messages() throws Exception {
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        game.configureBlocking(false);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        while (game.read(buffer) > 0) {
            all.write(buffer.array(), 0, buffer.position());
            buffer.clear();
        }
        game.configureBlocking(true);
        byte[] bytes = all.toByteArray();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i + 3 < bytes.length; i += 4) {
            out.append(out.length() == 0 ? "" : ", ").append((char) bytes[i]).append(' ').append(bytes[i + 1])
                    .append(' ').append(bytes[i + 2] & 255).append(' ').append(bytes[i + 3] & 255);
        }
        return out.toString();
    }

    static void until(double seconds, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The main thread's clock moves on too, so delayed posts (the connection check) run.
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    String screenLog() throws Exception {
        return new String(java.nio.file.Files.readAllBytes(paths.screenLog.toPath()));
    }

    void end() throws Exception {
        ScreenLog.INSTANCE.setFile(null);
        for (VirtualPad.Source source : VirtualPad.Source.values()) VirtualPad.INSTANCE.release(source);
        if (controller != null && !screen.isDestroyed()) controller.pause().stop().destroy();
        if (game != null) game.close();
        if (process != null) { process.destroyForcibly(); process.waitFor(); }
        Session.INSTANCE.stopServers();
        Session.game = null;
        Session.INSTANCE.setState(Session.State.STOPPED);
        until(5, () -> InputBridge.client == null);
    }
}
