/*
 * Works out, before a launch, which sprite quality it would use, the memory check for the entry at
 * that quality, and whether the last game ended for memory without its sprites lowered. Everything
 * is computed once in the constructor and kept in final fields for the dialog to read, and
 * megabytes formats sizes for display.
 */
package app.alveria.ui.screens.launcher;

import app.alveria.LauncherActivity;
import app.alveria.core.drivers.DriverCheck;
import app.alveria.core.drivers.Drivers;
import app.alveria.core.drivers.Elf;
import app.alveria.core.game.GameEnding;
import app.alveria.core.game.MemoryNeed;
import app.alveria.core.game.Session;
import app.alveria.core.system.Settings;
import app.alveria.ui.kit.DialogHost;

import java.io.File;
import java.util.Locale;

/** A launch that needs most of the phone's memory… */
public final class MemoryWarningDialog {
    public final LauncherActivity launcher;
    public final DialogHost host;
    /** The sprite quality it would launch at. */
    public final Settings.SpriteQuality sprites;
    public final MemoryNeed.Check check;
    /** Whether the last game was closed for lack of memory without its sprites having been lowered. */
    public final boolean closedLastTime;

    public MemoryWarningDialog(LauncherActivity launcher, File entry) {
        this.launcher = launcher;
        this.host = launcher.getHost();
        Settings s = new Settings(launcher);
        String driver = Drivers.INSTANCE.chosen(launcher);
        Settings.SpriteQuality quality;
        // The quality is only guessed while the graphics are not yet chosen. If the chosen driver
        // differs from the stored one, a non-cpu driver for which DriverCheck.kept returns null
        // gets HIGH, and Elf.sprites decides otherwise. An unchanged driver keeps the saved
        // quality.
        if (!s.getGraphicsChosen()) {
            // The graphics driver stored in the settings
            String savedDriver = s.getGraphicsDriver();
            if (!savedDriver.equals(driver)) {
                quality = !driver.equals("cpu") && DriverCheck.kept(launcher, driver) == null
                        ? Settings.SpriteQuality.HIGH
                        : Elf.sprites(launcher, driver, driver.equals("cpu"));
            } else {
                quality = s.getSpriteQuality();
            }
        } else {
            quality = s.getSpriteQuality();
        }
        this.sprites = quality;
        // The check depends on sprites, so it must come after that field is set.
        this.check = MemoryNeed.check(launcher, entry, sprites);
        GameEnding.Ending last = Session.lastGame;
        // False when Session.lastGame is null; a game whose sprites were already lowered does not
        // count.
        this.closedLastTime = last != null
                && (last.closedForMemory || last.failure == GameEnding.Failure.OUT_OF_MEMORY)
                && last.spritesLoweredTo == null;
    }

    public static String megabytes(long mb) {
        // Below 1024 it prints whole megabytes; otherwise gigabytes to one decimal, so 1536 gives
        // "1.5 GB".
        return mb < 1024 ? mb + " MB" : String.format(Locale.ROOT, "%.1f GB", mb / 1024.0);
    }
}
