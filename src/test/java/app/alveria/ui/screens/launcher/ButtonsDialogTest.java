package app.alveria.ui.screens.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import app.alveria.LauncherActivity;
import app.alveria.core.controller.ButtonMap;
import app.alveria.core.controller.PadTarget;
import app.alveria.core.system.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A controller's button moved onto another pad target from Settings, Controls, "Controller buttons". */
@RunWith(RobolectricTestRunner.class)
public class ButtonsDialogTest {
    static final int PAD = 7;

    static LauncherActivity openButtons() throws Exception {
        InputManager input = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        shadowOf(input).addInputDevice(new InputDevice.Builder().setId(PAD).setName("Pad").setDescriptor("pad-1")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_KEYBOARD).setExternal(true).build());
        shadowOf(input).addInputDeviceKeys(PAD, new int[] {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y});
        LauncherActivity launcher = SettingsHost.openSettings();
        SettingsHost.tab(launcher, 2);
        SettingsHost.click(launcher, "Change");
        return launcher;
    }

    /** A press and release of [code] on the pad; Robolectric leaves an event's device to the host. */
    static void press(LauncherActivity launcher, int code) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(0, 0, action, code, 0, 0, PAD, 0, 0, InputDevice.SOURCE_GAMEPAD);
            shadowOf(event).setDevice(InputDevice.getDevice(PAD));
            launcher.dispatchKeyEvent(event);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void remap() throws Exception {
        LauncherActivity launcher = openButtons();
        SettingsHost.click(launcher, "A");
        SettingsHost.view(launcher, "Press one");
        press(launcher, KeyEvent.KEYCODE_BUTTON_X);
        assertEquals(PadTarget.A, new ButtonMap(launcher).target(KeyEvent.KEYCODE_BUTTON_X, "pad-1"));
        assertNull(launcher.getKeyCapture());
        SettingsHost.view(launcher, "A, X");
        SettingsHost.view(launcher, "None");
    }

    @Test
    public void defaultsAndReset() throws Exception {
        LauncherActivity launcher = openButtons();
        // A button put back on its own target leaves no entry, and a device with none is dropped.
        SettingsHost.click(launcher, "B");
        press(launcher, KeyEvent.KEYCODE_BUTTON_Y);
        SettingsHost.click(launcher, "A");
        press(launcher, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals("{\"pad-1\":{\"100\":\"B\"}}", new Settings(launcher).getControllerButtons());
        // Y's cell, the first "None" of the grid (A, B, X, Y lead it), takes Y back.
        SettingsHost.find(SettingsHost.root(launcher), "None").get(0).performClick();
        press(launcher, KeyEvent.KEYCODE_BUTTON_Y);
        assertEquals("{}", new Settings(launcher).getControllerButtons());
        // Reset forgets the device's moves; closing the dialog ends a wait for a button.
        SettingsHost.click(launcher, "B");
        press(launcher, KeyEvent.KEYCODE_BUTTON_X);
        SettingsHost.click(launcher, "Reset");
        assertEquals("{}", new Settings(launcher).getControllerButtons());
        SettingsHost.click(launcher, "A");
        // The dialog on top is the last one drawn; its bar's Close closes it.
        java.util.List<android.widget.TextView> backs = SettingsHost.find(SettingsHost.root(launcher), "Close");
        backs.get(backs.size() - 1).performClick();
        assertNull(launcher.getKeyCapture());
    }
}
