/*
 * Drives the game screen, opened from the launcher over a running session, with touch, gamepad
 * keys, joystick motion and two-finger gestures. It checks what reaches the game's input socket as
 * 4-byte records, or what reaches the X display's recorded event list. It also covers what the
 * game sends back (text input and rumble), the overlay rows, the toolbar, the HOME and Back routes
 * to the launcher, and that stopping the activity suspends the game process. Each test gets a
 * fresh GameHost, whose end() in the @After hook releases the pad sources and waits for the input
 * client to go.
 */
package app.alveria.ui.screens.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import app.alveria.LauncherActivity;
import app.alveria.core.game.Session;
import app.alveria.ui.controller.Control;
import app.alveria.ui.controller.ControllerView;
import app.alveria.ui.controller.Kind;
import app.alveria.ui.controller.PointerGestures;
import com.termux.x11.MainActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The fixed landscape 800 by 400 dp configuration sets the view size that the searches for a
 * button and for bare glass run over.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class GameScreenTest {
    final GameHost host = new GameHost();

    @After
    public void end() throws Exception { host.end(); }

    /** A finger on the on-screen pad's button reaches the game as a 'B' message. */
    @Test
    public void touchPressesPadButton() throws Exception {
        MainActivity screen = host.session().open();
        // GameScreens maps each activity to its GameScreen, so this is null if the screen did not
        // attach.
        GameScreen game = GameScreens.INSTANCE.getScreens().get(screen);
        assertNotNull("the game screen is attached", game);
        ControllerView view = game.getView();
        Control button = null;
        float x = 0, y = 0;
        // Takes the first shown button whose own centre hit-tests back to it, skipping any whose
        // centre another control covers.
        for (Control c : view.getLayout().getShownControls()) {
            x = view.getLayout().cx(c);
            y = view.getLayout().cy(c);
            if (c.getKind() instanceof Kind.Button && view.getLayout().controlAt(x, y) == c) { button = c; break; }
        }
        assertNotNull("the pad shows a button", button);
        long t = SystemClock.uptimeMillis();
        View decor = screen.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A pad button's wire code is its enum ordinal, which the expected press and release
        // records use.
        int code = ((Kind.Button) button.getKind()).button.ordinal();
        assertEquals("B " + code + " 1 0, B " + code + " 0 0", host.messages());
    }

    /** Gamepad keys (default and remapped), a trigger, a stick and a hat reach the game, text input and rumble come back; a keyboard's keys go to the X display. */
    @Test
    public void gamepad() throws Exception {
        MainActivity screen = host.session().open();
        View decor = screen.getWindow().getDecorView();
        // Id 7 makes key() tag events with the gamepad source, and registering the device lets
        // InputDevice.getDevice find it.
        InputDevice pad = host.device(7, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK, true);
        key(decor, pad.getId(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        key(decor, pad.getId(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals("B 0 1 0, B 0 0 0", host.messages());
        // The player moved A to X on this pad (the buttons dialog stores it so).
        new app.alveria.core.system.Settings(screen).setControllerButtons("{\"pad7\":{\"96\":\"X\"}}");
        key(decor, pad.getId(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        key(decor, pad.getId(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R2);
        // The new mapping applies at once, so A arrives as button 2. R2 is sent as an axis record
        // on axis 5, not as a button.
        assertEquals("B 2 1 0, A 5 254 127", host.messages());
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        props[0].id = 0;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        // Full right on stick X and the hat pushed up in one event; the expected records show the
        // stick as axis 0 and the hat as button 11.
        coords[0].setAxisValue(MotionEvent.AXIS_X, 1f);
        coords[0].setAxisValue(MotionEvent.AXIS_HAT_Y, -1f);
        long t = SystemClock.uptimeMillis();
        MotionEvent stick = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1f, 1f,
                pad.getId(), 0, InputDevice.SOURCE_JOYSTICK, 0);
        // Without the device in the shadow, the screen could not tell that the motion comes from
        // the registered pad.
        shadowOf(stick).setDevice(pad);
        decor.dispatchGenericMotionEvent(stick);
        assertEquals("A 0 255 127, B 11 1 0", host.messages());
        assertTrue("a pad in hand sets the on-screen pad aside", GameScreens.INSTANCE.getScreens().get(screen).getView().getPadInHand());

        // The game asks for text input and rumbles back over the same socket.
        host.controller.windowFocusChanged(true);
        // Two records from the game side: T switches text input on and R asks for rumble. The wait
        // below needs both effects at once.
        host.game.write(java.nio.ByteBuffer.wrap(new byte[] {'T', 1, 0, 0, 'R', 0, (byte) 255, 127}));
        android.view.inputmethod.InputMethodManager ime = screen.getSystemService(android.view.inputmethod.InputMethodManager.class);
        GameHost.until(5, () -> app.alveria.core.controller.InputBridge.textInputOn && shadowOf(ime).isSoftInputVisible()
                && shadowOf(screen.getSystemService(android.os.Vibrator.class)).isVibrating());

        // A keyboard's keys go to the X display, not to the pad.
        long k = SystemClock.uptimeMillis();
        // A keyboard-source event with scan code 30 must skip the pad: nothing reaches the socket,
        // and the X view records it instead.
        KeyEvent typed = new KeyEvent(k, k, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 3, 30, 0, InputDevice.SOURCE_KEYBOARD);
        shadowOf(typed).setDevice(org.robolectric.shadows.ShadowInputDevice.makeInputDeviceNamed("keyboard"));
        decor.dispatchKeyEvent(typed);
        assertEquals("", host.messages());
        assertEquals("[key 30 29 down]", screen.getLorieView().events.toString());

        // The game goes away while text input is on: the soft keyboard goes with it.
        host.game.close();
        GameHost.until(5, () -> !app.alveria.core.controller.InputBridge.textInputOn && !shadowOf(ime).isSoftInputVisible());
    }

    /** The overlay and toolbar show; HOME and Back return to the launcher; stop pauses the game, start resumes it. */
    @Test
    public void lifecycle() throws Exception {
        host.session();
        // The settings are committed before the screen opens, so the overlay is built as a panel
        // with RAM and FPS rows in that order.
        new app.alveria.core.system.Settings(host.app).getPrefs().edit().putString("overlayStyle", "panel").putString("overlayStats", "ram,fps").commit();
        // The 24-byte little-endian record written to the frames path gives the FPS row a counter
        // to read, stamped with the current nanoTime.
        java.nio.ByteBuffer counter = java.nio.ByteBuffer.allocate(24).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .put("PFF2".getBytes()).putInt(120).putLong(System.nanoTime()).putInt(2).putInt(1);
        host.paths.frames.getParentFile().mkdirs();
        java.nio.file.Files.write(host.paths.frames.toPath(), counter.array());
        MainActivity screen = host.open();
        GameScreen game = GameScreens.INSTANCE.getScreens().get(screen);
        GameHost.until(5, () -> host.screenLog().contains("game screen connected"));
        assertEquals(View.VISIBLE, game.getOverlay().getVisibility());
        assertEquals("[RAM, FPS]", game.getOverlay().rows.stream().map(r -> r.stat).collect(java.util.stream.Collectors.toList()).toString());
        // The rows fill in from the phone's memory and the game's frame counter.
        View decor = screen.getWindow().getDecorView();
        Object window = decor.getParent(); // the window shows, as the system makes it on a device
        // handleAppVisibility is private on the view root, so it is reached by reflection; the
        // call breaks if that class renames or drops it.
        java.lang.reflect.Method shown = window.getClass().getDeclaredMethod("handleAppVisibility", boolean.class);
        shown.setAccessible(true);
        shown.invoke(window, true);
        GameHost.until(5, () -> game.getOverlay().rows.stream().allMatch(r -> r.value != null));
        InputDevice pad = host.device(8, InputDevice.SOURCE_GAMEPAD, true);
        // One key from a gamepad puts the pad in hand, which cuts the toolbar's tools down to the
        // keyboard alone.
        key(decor, pad.getId(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals("with a pad in hand the toolbar offers the keyboard", "[KEYBOARD]", game.getView().tools().toString());
        // MODE down and up on the pad must start the launcher activity.
        key(decor, pad.getId(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_MODE);
        key(decor, pad.getId(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_MODE);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Id -1 is neither 7 nor 8, so Back goes out as a keyboard-source event.
        key(decor, -1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        key(decor, -1, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Stopping the activity must pause the session and suspend the sleep process; state()
        // reads 'T' from /proc while the process is stopped.
        host.controller.pause().stop();
        assertTrue(host.screenLog(), host.screenLog().contains("game paused: the app is in the background"));
        assertEquals(Session.State.PAUSED, Session.INSTANCE.getState());
        GameHost.until(5, () -> state(host.process.pid()) == 'T');
        // The session state flips back at once on start and resume, while the process is polled
        // until it runs again.
        host.controller.start().resume();
        assertEquals(Session.State.RUNNING, Session.INSTANCE.getState());
        GameHost.until(5, () -> state(host.process.pid()) != 'T');
    }

    /**
     * The state letter follows the parenthesised command name and one space: in "1234 (sleep) S 1
     * ..." the last ')' plus 2 lands on 'S'. The last ')' is used because the name itself may hold
     * parentheses. This reads Linux /proc, so it needs that host.
     */
    static char state(long pid) throws Exception {
        String stat = new String(java.nio.file.Files.readAllBytes(java.nio.file.Path.of("/proc/" + pid + "/stat")));
        return stat.charAt(stat.lastIndexOf(')') + 2);
    }

    static void key(View decor, int device, int action, int code) {
        long t = SystemClock.uptimeMillis();
        // Only ids 7 and 8, the pads the tests register, go out as gamepad source; any other id is
        // sent as a keyboard event.
        KeyEvent event = new KeyEvent(t, t, action, code, 0, 0, device, 0, 0,
                device == 7 || device == 8 ? InputDevice.SOURCE_GAMEPAD : InputDevice.SOURCE_KEYBOARD);
        // Robolectric's events carry their device in the shadow.
        shadowOf(event).setDevice(InputDevice.getDevice(device));
        decor.dispatchKeyEvent(event);
    }

    /** Gesture modes: two fingers spreading on bare glass pinch (zoom notches on the pad), moving together they scroll the wheel. */
    @Test
    public void gestures() throws Exception {
        MainActivity screen = host.session().open();
        ControllerView view = GameScreens.INSTANCE.getScreens().get(screen).getView();
        float x = -1, y = -1;
        // Looks for a 320 px strip of glass, from -160 to +160 around the centre in 20 px steps,
        // that is free of controls and trackpad boxes. That way fingers spread to ±120 stay on
        // bare glass. The x < 0 test ends the column scan at the first strip found.
        for (float gx = 200; gx < view.getWidth() - 200 && x < 0; gx += 20) {
            for (float gy = 20; gy < view.getHeight() - 20; gy += 20) {
                boolean clear = true;
                for (float dx = -160; dx <= 160 && clear; dx += 20) clear = view.getLayout().controlAt(gx + dx, gy) == null && !view.trackpadBoxAt(gx + dx, gy);
                if (clear) { x = gx; y = gy; break; }
            }
        }
        assertTrue("bare glass somewhere", x > 0);
        PointerGestures gestures = GameScreens.INSTANCE.getScreens().get(screen).getGestures();
        View decor = screen.getWindow().getDecorView();
        // The fingers go down at x±40, then move to ±40, ±60 and ±120 with no vertical motion,
        // which the gesture reads as a pinch.
        two(decor, x, y, 40, 0, 40, 0, 60, 0, 120, 0);
        assertEquals(PointerGestures.Mode.PINCH, gestures.mode);
        lifted.run();
        // One second of main-looper time lets any delayed records the pinch posted run before the
        // drain.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        String pinch = host.messages();
        // A split with limit -1 keeps trailing empties, so the piece count minus one is the number
        // of B 11 1 0 records: four notches.
        assertEquals(pinch, 4, pinch.split("B 11 1 0", -1).length - 1);
        // The pinch holds axis 5 at the value a pressed R2 gives, taps button 11, and only then
        // lets axis 5 go.
        assertTrue(pinch, pinch.startsWith("A 5 254 127, B 11 1 0, B 11 0 0, A 5 0 128"));

        screen.getLorieView().events.clear();
        // Both fingers move together, first 3 slops up so the mode is decided as scroll. They then
        // go a further two scroll steps plus 5 px, which is short of a third step, so exactly two
        // notches of 120 (240) are expected.
        float decided = -3 * gestures.slop;
        two(decor, x, y, 40, 0, 40, decided, 40, decided - 2 * gestures.scrollStep - 5);
        assertEquals(PointerGestures.Mode.SCROLL, gestures.mode);
        lifted.run();
        float wheel = 0;
        // "wheel 0.0 " is 10 characters, so substring(10) leaves the vertical amount of each wheel
        // event to sum.
        for (String e : screen.getLorieView().events) if (e.startsWith("wheel 0.0 ")) wheel += Float.parseFloat(e.substring(10));
        assertEquals("two notches up: " + screen.getLorieView().events, 240f, wheel, 0f);
    }

    /** Two fingers at x -+ half, y, then moved through the (half, dy) steps given. */
    static void two(View decor, float x, float y, float... steps) {
        // The steps come in (half, dy) pairs and must have an even length of at least two, or the
        // indexing throws. Each pair after the first is one MOVE, 10 * i ms after the down.
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = x - steps[0]; at[0].y = y + steps[1];
        at[1].x = x + steps[0]; at[1].y = y + steps[1];
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        // Pointer index 1 in the action's index bits marks the second finger going down; the first
        // DOWN carried only pointer 0.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        for (int i = 2; i < steps.length; i += 2) {
            at[0].x = x - steps[i]; at[0].y = y + steps[i + 1];
            at[1].x = x + steps[i]; at[1].y = y + steps[i + 1];
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 2, props, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
        // The lift is held back so a test can check the mode while both fingers are still down.
        // The lambda keeps the at array, so it lifts from the last move's positions.
        lifted = () -> {
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 1, props, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        };
    }

    /** Lifts the fingers of the last two(). */
    static Runnable lifted;
}
