/*
 * Drives the launcher's Settings screen as a user would, through SettingsHost's taps, dropdown
 * choices and text lookups, and after each change reads the value back from Settings,
 * SharedPreferences or files on disk, where the app itself reads it. Each test starts from
 * openSettings, which installs a game and opens Settings from Home, and then picks a tab by index
 * (0 is the default, then 1 to 3). Rows are found by their visible text, so a label that gains a
 * note after two spaces still matches. The box and check helpers depend on the row layouts
 * described on them.
 */
package app.alveria.ui.screens.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CompoundButton;
import app.alveria.DisplayScales;
import app.alveria.LauncherActivity;
import app.alveria.core.stats.Stat;
import app.alveria.core.system.Paths;
import app.alveria.core.system.Settings;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each setting changed on the Settings screen, read back where the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /** The check box on the row labelled [label]. */
    static CompoundButton box(LauncherActivity launcher, String label) {
        // The label's parent is taken as the row; the box must be its second child, right after
        // the label, or the cast fails.
        android.view.ViewGroup row = (android.view.ViewGroup) SettingsHost.view(launcher, label).getParent();
        return (CompoundButton) row.getChildAt(1);
    }

    /** The check box just before the label [label] (the overlay dialog's readings). */
    static CompoundButton check(LauncherActivity launcher, String label) {
        // Unlike box, the position is worked out from the label's own index, so the check box may
        // sit anywhere in the row as long as it comes just before its label.
        android.view.View shown = SettingsHost.view(launcher, label);
        android.view.ViewGroup row = (android.view.ViewGroup) shown.getParent();
        return (CompoundButton) row.getChildAt(row.indexOfChild(shown) - 1);
    }

    @Test
    public void graphics() throws Exception {
        LauncherActivity launcher = SettingsHost.openSettings();
        DisplayScales x11 = new DisplayScales(launcher);
        // Whatever value goes into gameSize must come back unchanged as the stored displayScale.
        int half = 200;
        kotlin.Pair<Integer, Integer> size = x11.gameSize(half);
        // The dropdown is found by its current text, whatever that is, and the option label is
        // built as "width × height" from the same gameSize call the screen uses.
        SettingsHost.choose(launcher, launcher.getSettingsScreen().getResolution().getText().toString(), size.getFirst() + " × " + size.getSecond());
        // This is the "<package>_preferences" file, the one where the X server's settings are
        // written.
        assertEquals(half, launcher.getSharedPreferences(launcher.getPackageName() + "_preferences", 0).getInt("displayScale", 0));
        assertEquals("scaled", x11.getPrefs().getString("displayResolutionMode", null));

        SettingsHost.click(launcher, "30 FPS");
        assertEquals(30, new Settings(launcher).getFrameRate());
        // The frame rate is also written as plain text to a file, so the game side can read it
        // without SharedPreferences.
        assertEquals("30", new String(Files.readAllBytes(new Paths(launcher).frameRate.toPath())));

        SettingsHost.choose(launcher, launcher.getSettingsScreen().getSprites().getText().toString(), "Low");
        assertEquals(Settings.SpriteQuality.LOW, new Settings(launcher).getSpriteQuality());
        SettingsHost.click(launcher, "Light");
        assertTrue(new Settings(launcher).getLightGraphics());
        assertTrue(new Settings(launcher).getGraphicsChosen());
        // The screen shows the choices made.
        assertEquals("Low", launcher.getSettingsScreen().getSprites().getText().toString());
        // 30 FPS is the first choice in the frame rate selector, so its selected index is 0.
        assertEquals(0, launcher.getSettingsScreen().getFrameRate().getSelected());
    }

    @Test
    public void interfaceAndOverlay() throws Exception {
        LauncherActivity launcher = SettingsHost.openSettings();
        SettingsHost.tab(launcher, 1);
        // The border dropdown shows Off before any change, and Thin is stored as 10.
        SettingsHost.choose(launcher, "Off", "Thin");
        assertEquals(10, new Settings(launcher).getBorder());
        assertEquals("Thin", launcher.getSettingsScreen().getBorder().getText().toString());
        // The overlay label carries a note after two spaces, which is why find also matches on the
        // text before it.
        assertTrue(launcher.getSettingsScreen().getOverlayLabel().getText().toString().startsWith("Overlay  "));

        // Change opens the overlay dialog, and Strip is one of its styles.
        SettingsHost.click(launcher, "Change");
        SettingsHost.click(launcher, "Strip");
        Settings settings = new Settings(launcher);
        assertEquals(Settings.Overlay.STRIP, settings.getOverlayStyle());
        // Turning the frame rate off leaves the other default readings, in the enum's order.
        List<Stat> before = settings.getOverlayStats();
        check(launcher, "FPS").performClick();
        List<Stat> after = settings.getOverlayStats();
        assertFalse(after.contains(Stat.FPS));
        assertEquals(before.size() - 1, after.size());
        assertTrue(launcher.getSettingsScreen().getOverlayLabel().getText().toString().startsWith("Overlay  Strip"));

        // The pause option is on by default, so one click turns it off.
        CompoundButton pause = box(launcher, "Pause in background");
        pause.performClick();
        assertFalse(new Settings(launcher).getPauseInBackground());
    }

    @Test
    public void controls() throws Exception {
        LauncherActivity launcher = SettingsHost.openSettings();
        SettingsHost.tab(launcher, 2);
        SettingsHost.click(launcher, "Mouse & keys");
        assertEquals(Settings.ScreenControls.MOUSE_AND_KEYS, new Settings(launcher).getControls());
        SettingsHost.click(launcher, "Direct");
        assertEquals(Settings.Touch.DIRECT, new Settings(launcher).getTouch());
        // find returns only shown views, so an empty result means the Trackpad speed row is hidden
        // while Touch is Direct.
        assertTrue(SettingsHost.find(SettingsHost.root(launcher), "Trackpad speed").isEmpty());
        SettingsHost.click(launcher, "Trackpad");
        assertEquals(Settings.Touch.TRACKPAD, new Settings(launcher).getTouch());
        // 1.5× is the default speed shown, and 3× is stored as 300, the multiplier times 100.
        SettingsHost.choose(launcher, "1.5×", "3×");
        assertEquals(300, new Settings(launcher).getTrackpadSpeed());
        assertEquals("3×", launcher.getSettingsScreen().getTrackpadSpeed().getText().toString());
        // Trackpad is index 1 in the touch selector, after Direct.
        assertEquals(1, launcher.getSettingsScreen().getTouch().getSelected());
        // The long press dropdown shows 300 ms by default, and Off is stored as 0.
        SettingsHost.choose(launcher, "300 ms", "Off");
        assertEquals(0, new Settings(launcher).getLongPress());
        box(launcher, "Vibration").performClick();
        assertFalse(new Settings(launcher).getVibration());
    }

    @Test
    public void other() throws Exception {
        LauncherActivity launcher = SettingsHost.openSettings();
        // The atlas cache is written before refresh, so the Fast start label is rebuilt with its
        // size.
        File cache = new Paths(launcher).atlasCache;
        cache.getParentFile().mkdirs();
        Files.write(cache.toPath(), new byte[2_500_000]);
        launcher.refresh();
        SettingsHost.tab(launcher, 3);
        // The 2,500,000 bytes give a note of "2 MB", a whole number, so the fraction is dropped.
        assertEquals("Fast start  2 MB", SettingsHost.find(SettingsHost.root(launcher), "Fast start").get(0).getText().toString());
        // Turning Fast start off deletes the cache file and removes the size note from the label.
        box(launcher, "Fast start").performClick();
        assertFalse(new Settings(launcher).getFastStart());
        assertFalse(cache.exists());
        assertEquals("Fast start", SettingsHost.find(SettingsHost.root(launcher), "Fast start").get(0).getText().toString());

        box(launcher, "Keep fast cores awake").performClick();
        assertTrue(new Settings(launcher).getKeepCoresAwake());
        box(launcher, "Detailed logs").performClick();
        assertTrue(new Settings(launcher).getDetailedLogs());

        // The id is stored where Http keeps it, and refresh rebuilds the label, which shows the id
        // only up to its dash.
        app.alveria.core.system.Http.INSTANCE.prefs(launcher).edit().putString("resultsId", "4f1c2b9a-77").commit();
        launcher.refresh();
        assertEquals("Share results  how each game ran, id 4f1c2b9a", SettingsHost.view(launcher, "Share results").getText().toString());
        box(launcher, "Share results").performClick();
        assertEquals(Settings.Consent.ON, new Settings(launcher).getShareResults());


        // The link starts an activity instead of opening an in-app screen, and Robolectric records
        // that start instead of running it.
        SettingsHost.click(launcher, "What's sent and kept");
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals("https://launcher.example/privacy/", String.valueOf(opened.getData()));
        // Turning downloads on starts a driver fetch (here against a closed local port); the start screen shows it.
        System.setProperty("alveria.server", "http://127.0.0.1:9");
        // Its label is never given a text (nothing sets driverDownloadsLabel), so the box is found by name.
        launcher.getSettingsScreen().getDriverDownloads().performClick();
        assertEquals(Settings.Consent.ON, new Settings(launcher).getDriverDownloads());
        // getLoading turning true shows that the fetch started, whether or not it later fails.
        assertTrue(launcher.getLoading());
    }

    @Test
    public void overlayRules() throws Exception {
        // The preferences are seeded before the launcher starts, so the screen opens with the
        // panel style and FPS as its only reading.
        android.content.SharedPreferences prefs = Settings.Companion.prefs(org.robolectric.RuntimeEnvironment.getApplication());
        prefs.edit().putString("overlayStyle", "panel").putString("overlayStats", "fps").commit();
        LauncherActivity launcher = SettingsHost.openSettings();
        Settings settings = new Settings(launcher);
        // The last reading can't be turned off; Off hides the preview and says so on the screen.
        SettingsHost.tab(launcher, 1);
        SettingsHost.click(launcher, "Change");
        // FPS is the only reading left, so the click is refused and the box stays checked.
        check(launcher, "FPS").performClick();
        assertTrue(check(launcher, "FPS").isChecked());
        assertEquals(List.of(Stat.FPS), settings.getOverlayStats());
        // The style "Off" (the border's dropdown, above the dialog, also reads Off).
        List<android.widget.TextView> offs = SettingsHost.find(SettingsHost.root(launcher), "Off");
        // find returns views in tree order, and the dialog's Off comes after the border
        // dropdown's, so the last match is the overlay style.
        offs.get(offs.size() - 1).performClick();
        assertEquals(Settings.Overlay.OFF, settings.getOverlayStyle());
        // view throws an AssertionError when no shown view has this text, so this call is itself
        // the check.
        SettingsHost.view(launcher, "Nothing over the game");
        assertEquals("Overlay  Off", launcher.getSettingsScreen().getOverlayLabel().getText().toString());
    }
}
