/*
 * Wraps one app-private SharedPreferences file named "settings" in Kotlin properties that read or
 * write it on every access. Each var delegates to one of four private factories at the bottom
 * (flag, int, choice, json). Each factory returns a ReadWriteProperty bound to a key and a
 * default. Nothing is cached, so a value set through one Settings instance is seen by any other
 * instance reading the same file. The two overlay properties are read-only: they derive their
 * value from a newer key and fall back to the older fpsCounter boolean.
 */
package app.alveria.core.system

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import app.alveria.core.stats.Stat
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The global preferences, in the one place they're read and written.
 *
 * Hold one instance and use it below. Each setting is a `var` — read with
 * `settings.frameRate` and set with `settings.frameRate = 60`. They are all
 * backed by SharedPreferences.
 */
@Suppress("TooManyFunctions")
class Settings(context: Context) {
    /**
     * This must be declared before every delegated property, because the `by prefs...`
     * initializers run in declaration order and read this field. The call is qualified with
     * Companion so it resolves to the factory function rather than to this property of the same
     * name.
     */
    val prefs: SharedPreferences = Companion.prefs(context)

    // Whether the game pauses when the app is sent to the background. Defaults on.
    var pauseInBackground by prefs.flag("pauseInBackground", default = true)

    // Whether the controller vibrates during play. Defaults on.
    var vibration by prefs.flag("vibration", default = true)

    // How the on-screen controls respond to a touch. Defaults to box.
    var touch by prefs.choice(default = Touch.BOX)

    // Which on-screen controls are drawn. Defaults to the gamepad.
    var controls by prefs.choice(default = ScreenControls.GAMEPAD)

    // The controller remap, stored as a JSON object.
    var controllerButtons by prefs.json("controllerButtons", default = "{}")

    // How fast the trackpad moves.
    var trackpadSpeed by prefs.int("trackpadSpeed", default = 150)

    // How long a button must be held, in milliseconds, to count as a long press.
    var longPress by prefs.int("longPressMs", default = 300)

    // Whether drivers may be downloaded. Asks until answered. The setter's JVM name leaves
    // setDriverDownloads to the function below, which Kotlin callers can name.
    @set:JvmName("putDriverDownloads")
    var driverDownloads by prefs.choice(default = Consent.ASK)

    fun setDriverDownloads(consent: Consent) {
        driverDownloads = consent
    }

    // Whether results may be shared. Asks until answered.
    var shareResults by prefs.choice(default = Consent.ASK)

    // Whether a game has been played yet.
    var played by prefs.flag("played", default = false)

    // Whether the old saves have been brought over.
    var oldSavesBrought by prefs.flag("oldSavesBrought", default = false)

    // Whether logs are written in detail.
    var detailedLogs by prefs.flag("detailedLogs", default = false)

    // The border setting, 0 by default.
    var border by prefs.int("border", default = 0)

    // The quality sprites are drawn at. Defaults to high.
    var spriteQuality by prefs.choice(default = SpriteQuality.HIGH)

    // The statistics overlay: which figures appear.
    val overlayStats: List<Stat>
        get() {
            // Read from the file on every access, so a later write is picked up without any
            // refresh step.
            val stored = prefs.getString("overlayStats", null)

            // What this setting used to be: a counter, or nothing. Read once more so
            // a user who switched it on keeps it, on the fps box.
            val counted = prefs.getBoolean("fpsCounter", false)

            if (stored != null) {
                // The stored text is comma-separated Stat ids. An id that matches no Stat entry is
                // dropped, while order and duplicates are kept as written.
                return stored.split(',').mapNotNull { id -> Stat.entries.firstOrNull { it.id == id } }
            }
            // Reached only when no list was ever stored. If the old switch is on, the overlay
            // shows FPS alone; otherwise it shows Stat.DEFAULT.
            return if (counted) {
                listOf(Stat.FPS)
            } else {
                Stat.DEFAULT
            }
        }

    // How the overlay is shown. A stored choice wins; otherwise the old `fpsCounter`
    // switch decides between the panel and nothing.
    val overlayStyle: Overlay
        get() {
            val stored = prefs.getString("overlayStyle", null)
            val counted = prefs.getBoolean("fpsCounter", false)
            val default = if (counted) Overlay.PANEL else Overlay.OFF
            // A stored id that matches no Overlay entry is treated like a missing one. For
            // example, an unknown id with fpsCounter true gives PANEL, and with fpsCounter false
            // gives OFF.
            return Overlay.entries.firstOrNull { it.id == stored } ?: default
        }

    // How many times a second the emulated core is asked for a frame. Default 60.
    var frameRate by prefs.int("frameRate", default = 60)

    // Whether fast start is on. Defaults on.
    var fastStart by prefs.flag("fastStart", default = true)

    // Whether the cores are kept awake while a game runs. Off by default.
    var keepCoresAwake by prefs.flag("keepCoresAwake", default = false)

    // Whether test drivers may be used. Off by default.
    var testDrivers by prefs.flag("testDrivers", default = false)

    // Whether the lighter graphics path is used. Off by default.
    var lightGraphics by prefs.flag("lightGraphics", default = false)

    // The chosen graphics driver, empty until one is picked, and whether a
    // graphics choice has been made.
    var graphicsDriver by prefs.json("graphicsDriver", default = "")
    /**
     * Both this flag and the next one omit a default, so they read false until they are set.
     */
    var graphicsChosen by prefs.flag("graphicsChosen")

    // The notification permission is asked once.
    var askedNotifications by prefs.flag("askedNotifications")

    /** An enum stored by its [id]. */
    interface Stored {
        // This string is what gets written to the file. Changing an entry's id makes previously
        // saved choices unmatched, so they read back as the property's default.
        val id: String
    }

    /** An answer to a question the app asks once. */
    enum class Consent(override val id: String) : Stored {
        ASK("ask"),
        ON("on"),
        OFF("off"),
    }

    /** The quality the game's sprites load at, highest first. */
    enum class SpriteQuality(override val id: String, val label: String) : Stored {
        HIGH("high", "High"),
        MEDIUM("medium", "Medium"),
        LOW("low", "Low"),
    }

    /** How a touch on the game acts, in the order the settings list them. */
    enum class Touch(override val id: String) : Stored {
        DIRECT("direct"),
        TRACKPAD("trackpad"),
        BOX("box"),
    }

    /** Which on-screen controls are drawn, in the order the settings list them. */
    enum class ScreenControls(override val id: String) : Stored {
        GAMEPAD("pad"),
        MOUSE_AND_KEYS("keys"),
    }

    /** How the statistics overlay is shown. OFF hides it. */
    enum class Overlay(override val id: String, val label: String) : Stored {
        OFF("off", "Off"),
        PANEL("panel", "Panel"),
        STRIP("strip", "Strip"),
        MINIMAL("minimal", "Minimal"),
        GRAPHS("graphs", "Graphs"),
    }

    /**
     * These lists hold the values offered for frame rate, trackpad speed, long press, sprite
     * quality, touch and controls. The int delegates store any Int, and nothing here checks a
     * value against these lists.
     */
    companion object {
        @JvmField
        val FRAME_RATES = listOf(30, 60)

        @JvmField
        val TRACKPAD_SPEEDS = listOf(100, 150, 200, 300)

        @JvmField
        val LONG_PRESSES = listOf(300, 500, 750, 1000, 0)

        @JvmField
        val SPRITE_QUALITIES = SpriteQuality.entries.toList()

        @JvmField
        val TOUCHES = Touch.entries.toList()

        @JvmField
        val CONTROLS = ScreenControls.entries.toList()

        fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    }
}

/**
 * When no default is given, the flag reads false until it is first written.
 */
private fun SharedPreferences.flag(key: String, default: Boolean = false) =
    object : ReadWriteProperty<Any, Boolean> {
        override fun getValue(thisRef: Any, property: KProperty<*>) = getBoolean(key, default)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
            // androidx edit applies rather than commits by default, so the disk write is
            // asynchronous. The in-memory value is updated at once, so a read that follows sees
            // the new value.
            edit { putBoolean(key, value) }
        }
    }

/** An integer setting. */
private fun SharedPreferences.int(key: String, default: Int) =
    object : ReadWriteProperty<Any, Int> {
        override fun getValue(thisRef: Any, property: KProperty<*>) = getInt(key, default)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Int) {
            edit { putInt(key, value) }
        }
    }

/** Stores the [id] of the enum instead of the name of the instance, under the property's name. */
private inline fun <reified T> SharedPreferences.choice(default: T) where T : Enum<T>, T : Settings.Stored =
    object : ReadWriteProperty<Any, T> {
        override fun getValue(thisRef: Any, property: KProperty<*>): T {
            // The key is the Kotlin property's name, so `touch` is stored under "touch". Renaming
            // the property moves it to a new, empty key.
            val value = getString(property.name, null)
            // A missing or unrecognised id falls back to the default passed at the property's
            // declaration.
            return enumValues<T>().firstOrNull { it.id == value } ?: default
        }
        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
            edit { putString(property.name, value.id) }
        }
    }

/** A string setting, such as serialised JSON. */
private fun SharedPreferences.json(key: String, default: String) =
    object : ReadWriteProperty<Any, String> {
        // getString is typed as nullable, and the elvis yields a non-null String for the property.
        override fun getValue(thisRef: Any, property: KProperty<*>) = getString(key, default) ?: default
        override fun setValue(thisRef: Any, property: KProperty<*>, value: String) {
            edit { putString(key, value) }
        }
    }
