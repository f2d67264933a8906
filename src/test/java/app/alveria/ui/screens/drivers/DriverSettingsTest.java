/*
 * Opens the driver dialog with Turnip already kept and switches the details pane to its Settings
 * tab. It checks that the flip checkbox and the typed options field are saved in DriverRecords and
 * become environment overrides through Drivers.overrides. It then checks that Reset clears both.
 * It also checks that options typed into a focused field are saved for the driver they were typed
 * for when another driver is picked.
 */
package app.alveria.ui.screens.drivers;

import static app.alveria.ui.screens.drivers.DriverHost.*;
import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import app.alveria.LauncherActivity;
import app.alveria.Views;
import app.alveria.core.drivers.DriverImport;
import app.alveria.core.drivers.DriverRecords;
import app.alveria.core.drivers.Drivers;
import app.alveria.ui.kit.FrameTabs;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A driver's settings and options, from the driver dialog's Settings tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DriverHost.Adreno.class, qualifiers = "w800dp-h400dp-land")
public class DriverSettingsTest {
    DriverHost host;

    @After
    public void tearDown() {
        // host is set inside the test, so it is still null if the test failed before building it.
        if (host != null) host.stop();
    }

    @Test
    public void toggleTypeReset() throws Exception {
        host = new DriverHost();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        String turnip = entry("turnip", "Turnip", "mesa_vulkan", "\"Adreno (TM) 7*\"", ",\"version\":\"25.1\"",
                "https://drivers.example/files/turnip.tar.gz", tarGz("libvulkan_freedreno.so"));
        // The catalog file plus a driver.json in drivers/turnip make Turnip count as kept without
        // any download.
        write(new File(files, "catalog.json"), "{\"drivers\":[" + turnip + "]}");
        // Turnip is kept already, as a download leaves it; the app started with no drivers listed.
        write(new File(files, "drivers/turnip/driver.json"), "{\"catalog\":" + turnip + "}");
        // The static listing is cleared so DriverImport lists drivers again and finds the turnip
        // folder written just now.
        Field listing = DriverImport.class.getDeclaredField("listing");
        listing.setAccessible(true);
        listing.set(null, null);
        LauncherActivity launcher = launcher();
        click(launcher, "Driver");
        // The details pane's "Settings" tab, tapped.
        FrameTabs tabs = tabs(launcher.getWindow().getDecorView());
        // An ACTION_UP just past the start of tab index 1, at y 1 inside the strip, selects the
        // Settings tab.
        tabs.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, tabs.start(1) + 1, 1, 0));
        frame();

        View label = await(launcher, "Show frames directly");
        // The checkbox is the label's sibling at index 1 in the same row.
        CheckBox flip = (CheckBox) ((ViewGroup) label.getParent()).getChildAt(1);
        flip.performClick();
        EditText options = field(launcher.getWindow().getDecorView());
        options.requestFocus();
        options.setText("A=2 B=3 FOO");
        // IME_ACTION_DONE commits the text the way the keyboard's Done key would.
        options.onEditorAction(EditorInfo.IME_ACTION_DONE);
        frame();

        DriverRecords records = new DriverRecords(launcher);
        // The flip setting is stored under its key, and the options string is kept exactly as
        // typed.
        assertEquals("[\"flip\"]", records.read("driverSettings").optJSONArray("turnip").toString());
        assertEquals("A=2 B=3 FOO", records.read("driverOptionsById").optString("turnip"));
        // Options become variables from KEY=VALUE pairs, so A and B get 2 and 3, while FOO, which
        // has no =, is dropped. The flip setting adds TERMUX_X11_FORCE_FLIP=1.
        Map<String, String> env = Drivers.INSTANCE.overrides(launcher, "turnip");
        assertEquals("1", env.get("TERMUX_X11_FORCE_FLIP"));
        assertEquals("2", env.get("A"));
        assertEquals("3", env.get("B"));
        assertFalse(env.containsKey("FOO"));

        // Reset removes both of turnip's records, which leaves no overrides and an empty field.
        click(launcher, "Reset");
        assertFalse(records.read("driverSettings").has("turnip"));
        assertFalse(records.read("driverOptionsById").has("turnip"));
        assertTrue(Drivers.INSTANCE.overrides(launcher, "turnip").isEmpty());
        assertEquals("", field(launcher.getWindow().getDecorView()).getText().toString());

        // Reset and another driver, tapped while the field still has focus: Reset clears what was typed, and the
        // typed options stay with the driver they were typed for.
        options = field(launcher.getWindow().getDecorView());
        options.requestFocus();
        options.setText("C=4");
        click(launcher, "Reset");
        assertFalse(records.read("driverOptionsById").has("turnip"));
        options = field(launcher.getWindow().getDecorView());
        options.requestFocus();
        options.setText("D=5");
        // Choosing CPU saves the pending D=5 for turnip, not for cpu, and the field is emptied for
        // the newly chosen driver.
        click(launcher, "CPU\n");
        assertEquals("D=5", records.read("driverOptionsById").optString("turnip"));
        assertFalse(records.read("driverOptionsById").has("cpu"));
        assertEquals("", field(launcher.getWindow().getDecorView()).getText().toString());
    }

    private static FrameTabs tabs(View view) {
        // Picks the first shown FrameTabs that has a Settings label, or null if none is shown.
        return Views.under(view, FrameTabs.class, false).stream()
                .filter(tabs -> tabs.isShown() && tabs.labels.contains("Settings")).findFirst().orElse(null);
    }

    private static EditText field(View view) {
        // Picks the first shown EditText, which on the Settings tab is the options field.
        return Views.under(view, EditText.class, false).stream().filter(View::isShown).findFirst().orElse(null);
    }
}
