/*
 * Checks the controller rules. DpadDir turns stick axes into direction masks, and VirtualPad turns
 * mask changes into newly pressed directions plus a per-source held table. ButtonMap resolves key
 * codes to targets from the remaps stored in Settings.
 */
package app.alveria.core.controller;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import app.alveria.core.system.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PadRulesTest {
    /** Direction masks are strict past the threshold; dpad reports only newly pressed directions. */
    @Test
    public void dpadState() {
        // The arguments are x, y and the threshold. An x of 0.8 passes 0.5 and gives RIGHT, and a
        // y of -0.8 gives UP, so negative y means up.
        assertEquals(DpadDir.UP.bit | DpadDir.RIGHT.bit, DpadDir.state(0.8f, -0.8f, 0.5f));
        // Values exactly at the threshold set no bit.
        assertEquals(0, DpadDir.state(0.5f, -0.5f, 0.5f));
        assertEquals(DpadDir.DOWN.bit | DpadDir.LEFT.bit, DpadDir.state(-1f, 1f, 0.5f));
        VirtualPad.Source s = VirtualPad.Source.DEBUG;
        // The arguments are the source, the previous mask and the new mask. The result is true
        // only when the new mask adds a direction, and the held table follows the new mask.
        assertTrue(VirtualPad.INSTANCE.dpad(s, 0, DpadDir.UP.bit));
        assertTrue(VirtualPad.INSTANCE.held[s.ordinal()][PadButton.DPAD_UP.ordinal()]);
        assertFalse("letting go presses nothing new", VirtualPad.INSTANCE.dpad(s, DpadDir.UP.bit, 0));
        assertFalse(VirtualPad.INSTANCE.held[s.ordinal()][PadButton.DPAD_UP.ordinal()]);
        // UP was already held, and LEFT is new, so the call reports a press.
        assertTrue(VirtualPad.INSTANCE.dpad(s, DpadDir.UP.bit, DpadDir.UP.bit | DpadDir.LEFT.bit));
        // VirtualPad is a shared INSTANCE, so its held state is released before other tests use
        // it.
        VirtualPad.INSTANCE.release(s);
    }

    /** A remap is per controller; unreadable stored text falls back to the defaults; names. */
    @Test
    public void remaps() {
        Settings settings = new Settings(RuntimeEnvironment.getApplication());
        ButtonMap map = new ButtonMap(RuntimeEnvironment.getApplication());
        assertEquals(PadTarget.A, map.target(KeyEvent.KEYCODE_BUTTON_A, "pad1"));
        assertEquals(PadTarget.HOME, map.target(KeyEvent.KEYCODE_BUTTON_MODE, "pad1"));
        assertNull(map.target(KeyEvent.KEYCODE_ENTER, "pad1"));
        // The key "96" is KEYCODE_BUTTON_A and "66" is KEYCODE_ENTER. The map built before this
        // change still sees it.
        settings.setControllerButtons("{\"pad1\":{\"96\":\"RT\",\"66\":\"START\"}}");
        assertEquals(PadTarget.RT, map.target(KeyEvent.KEYCODE_BUTTON_A, "pad1"));
        assertEquals(PadTarget.START, map.target(KeyEvent.KEYCODE_ENTER, "pad1"));
        assertEquals("another pad keeps the defaults", PadTarget.A, map.target(KeyEvent.KEYCODE_BUTTON_A, "pad2"));
        settings.setControllerButtons("{not json");
        // Unreadable stored text gives the default targets again, without an exception.
        assertEquals(PadTarget.A, map.target(KeyEvent.KEYCODE_BUTTON_A, "pad1"));
        // These check the display names of buttons.
        assertEquals("C", ButtonMap.Companion.name(KeyEvent.KEYCODE_BUTTON_C));
        assertEquals("Button 3", ButtonMap.Companion.name(KeyEvent.KEYCODE_BUTTON_3));
        assertEquals("L1", ButtonMap.Companion.name(KeyEvent.KEYCODE_BUTTON_L1));
    }
}
