/*
 * Checks that Settings stores each enum choice as its id string in the shared preferences, under
 * the property's name, and reads it back. A fresh Settings is built for each read, so the checks
 * prove that values come from storage. The overlay test covers the stats list and the style, and
 * also the older boolean fpsCounter key, which is used when no overlay keys are stored. Both tests
 * clear the preferences first, so what they read starts from the defaults.
 */
package app.alveria.core.system;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;
import app.alveria.core.stats.Stat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the same preferences Settings reads, so the tests can write raw values and check
     * what is actually stored.
     */
    final SharedPreferences prefs = Settings.Companion.prefs(app);

    @Test
    public void choicesAreStoredByTheirIdsUnderThePropertyNames() {
        prefs.edit().clear().commit();
        Settings settings = new Settings(app);
        // With empty preferences each getter gives its default: BOX, GAMEPAD, HIGH and ASK.
        assertEquals(Settings.Touch.BOX, settings.getTouch());
        assertEquals(Settings.ScreenControls.GAMEPAD, settings.getControls());
        assertEquals(Settings.SpriteQuality.HIGH, settings.getSpriteQuality());
        assertEquals(Settings.Consent.ASK, settings.getDriverDownloads());
        for (Settings.Touch touch : Settings.TOUCHES) {
            settings.setTouch(touch);
            assertEquals(touch.getId(), prefs.getString("touch", null));
            // A new instance proves the choice came back from the stored id, not from a field of
            // the instance that wrote it.
            assertEquals(touch, new Settings(app).getTouch());
        }
        for (Settings.ScreenControls controls : Settings.CONTROLS) {
            settings.setControls(controls);
            assertEquals(controls.getId(), prefs.getString("controls", null));
            assertEquals(controls, new Settings(app).getControls());
        }
        for (Settings.SpriteQuality quality : Settings.SPRITE_QUALITIES) {
            settings.setSpriteQuality(quality);
            assertEquals(quality.getId(), prefs.getString("spriteQuality", null));
            assertEquals(quality, new Settings(app).getSpriteQuality());
        }
        for (Settings.Consent consent : Settings.Consent.values()) {
            settings.setDriverDownloads(consent);
            // Both consent properties get the same value, but only the raw key of driverDownloads
            // is checked against the id.
            settings.setShareResults(consent);
            assertEquals(consent.getId(), prefs.getString("driverDownloads", null));
            assertEquals(consent, new Settings(app).getDriverDownloads());
            assertEquals(consent, new Settings(app).getShareResults());
        }
        // What another writer stores by id reads back; a name or an unknown id reads as the default.
        prefs.edit().putString("spriteQuality", "low").putString("touch", "TRACKPAD").putString("controls", "mouse").commit();
        assertEquals(Settings.SpriteQuality.LOW, new Settings(app).getSpriteQuality());
        // An unmatched stored string gives the default rather than an error, for Touch here and
        // for ScreenControls on the next line.
        assertEquals(Settings.Touch.BOX, new Settings(app).getTouch());
        assertEquals(Settings.ScreenControls.GAMEPAD, new Settings(app).getControls());
    }

    @Test
    public void overlayReadsStoredIdsOrTheOldCounter() {
        prefs.edit().clear().commit();
        Settings settings = new Settings(app);
        // With nothing stored, the stats list is Stat.DEFAULT and the style is OFF.
        assertEquals(Stat.DEFAULT, settings.getOverlayStats());
        assertEquals(Settings.Overlay.OFF, settings.getOverlayStyle());
        // The old counter flag alone becomes a one-stat list holding FPS, shown as a PANEL.
        prefs.edit().putBoolean("fpsCounter", true).commit();
        assertEquals(List.of(Stat.FPS), settings.getOverlayStats());
        assertEquals(Settings.Overlay.PANEL, settings.getOverlayStyle());
        String all = Arrays.stream(Stat.values()).map(Stat::getId).collect(Collectors.joining(","));
        // The list is read in its stored order. gpu comes first, the unknown "nothing" is dropped,
        // and then every Stat follows, so GPU shows up twice: duplicates are kept. The stored list
        // wins over the fpsCounter flag that is still set.
        prefs.edit().putString("overlayStats", "gpu,nothing," + all).putString("overlayStyle", "graphs").commit();
        // The same instance sees the new values, so the getters read the preferences on each call
        // instead of caching them.
        List<Stat> shown = settings.getOverlayStats();
        assertEquals(Stat.GPU, shown.get(0));
        assertEquals(Arrays.asList(Stat.values()), shown.subList(1, shown.size()));
        assertEquals(Settings.Overlay.GRAPHS, settings.getOverlayStyle());
        // Ids are matched exactly, so "GRAPHS" is not taken as GRAPHS and the style reads PANEL
        // here, the same as with only the old flag set.
        prefs.edit().putString("overlayStyle", "GRAPHS").commit();
        assertEquals(Settings.Overlay.PANEL, settings.getOverlayStyle());
    }
}
