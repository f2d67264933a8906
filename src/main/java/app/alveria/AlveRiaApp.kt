/*
 * Prepares the app process at startup. It sends stderr into the screen log and installs a crash
 * handler that passes crashes on to the previous one. It records the session start on a background
 * thread and brings stored preferences up to date: resolution scale and display filter, keyboard
 * flags, one-time X server defaults, and driver data moved from zink to turnip and onto the chosen
 * driver. It then registers the lifecycle callbacks, a Session listener and, in debuggable builds
 * only, a debug receiver; onTrimMemory logs in-game memory trim requests.
 */
package app.alveria

import android.content.ComponentCallbacks2
import android.content.IntentFilter
import android.system.Os
import android.system.OsConstants
import android.util.Log
import androidx.core.content.ContextCompat
import app.alveria.core.drivers.Drivers
import app.alveria.core.drivers.Elf
import app.alveria.core.game.DebugPad
import app.alveria.core.game.Session
import app.alveria.core.logs.ScreenLog
import app.alveria.core.system.Paths
import app.alveria.core.system.Settings
import app.alveria.core.system.isDebuggable
import app.alveria.core.system.nearest
import app.alveria.ui.screens.game.GameScreens
import com.termux.x11.LorieApp
import com.termux.x11.MainActivity
import kotlin.concurrent.thread

class AlveRiaApp : LorieApp() {
  override fun onActivityResumed(activity: MainActivity) {}

  override fun onCreate() {
    super.onCreate()
    // Route stderr through a pipe so its lines end up in the screen log
    try {
      val pipe = Os.pipe()
      val reading = pipe[0]
      val writing = pipe[1]
      // After dup2, fd 2 writes into the pipe; closing the original write end leaves stderr as its
      // only writer for the pump thread to read.
      Os.dup2(writing, OsConstants.STDERR_FILENO)
      Os.close(writing)
      thread(isDaemon = true, name = "screen stderr") { ScreenLog.pump(reading) }
    } catch (err: Exception) {
      Log.w("AlveRia", "screen.log won't have the screen's lines", err)
    }
    val paths = Paths(this)
    // The old handler is read before replacing it so crashes still reach it afterwards.
    val preHandler = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler(AlveRiaAppExceptionHandler(paths, preHandler))
    val context = applicationContext
    // The session record runs on a daemon thread so onCreate does not wait for it.
    thread(isDaemon = true, name = "alveria-last-run") { Session.sessionStarted(context) }
    // Keep the resolution scale among the offered ones and match the display filter to it
    val scalePrefs = DisplayScales(this)
    val scalePreferences = scalePrefs.prefs
    val choices = scalePrefs.resolutionScales
    val chosen = scalePrefs.resolutionScale
    // A stored scale that is no longer offered is replaced by what choices.nearest returns for it.
    if (chosen !in choices) scalePrefs.resolutionScale = choices.nearest(chosen)
    // Whole multiples of 100, such as 100 or 200, get nearest filtering; a scale like 150 gets
    // bilinear.
    val wantedFiltering = if (scalePrefs.resolutionScale % 100 == 0) "nearest" else "bilinear"
    if (scalePreferences.getString("displayFilteringMode", null) != wantedFiltering) {
      scalePreferences.edit().putString("displayFilteringMode", wantedFiltering).apply()
    }
    // The alveRiaKeys flag written in the same edit makes this input reset run only once per
    // install.
    if (!scalePreferences.getBoolean("alveRiaKeys", false)) {
      scalePreferences.edit()
        .putBoolean("hardwareKbdScancodesWorkaround", false)
        .putBoolean("enforceCharBasedInput", false)
        .putBoolean("alveRiaKeys", true)
        .remove("alveRiaCharInput")
        .apply()
    }
    // One-time defaults for the X server's settings
    if (!scalePreferences.getBoolean("alveRiaDefaults", false)) {
      // Writing alveRiaDefaults with these values means later changes by the user are never
      // overwritten on the next start.
      scalePreferences.edit()
        .putString("forceOrientation", "landscape")
        .putBoolean("fullscreen", true)
        .putBoolean("hideCutout", true)
        .putBoolean("showAdditionalKbd", false)
        .putBoolean("additionalKbdVisible", false)
        .putString("touchMode", "3")
        .putString("screenIdleTimeout", "never")
        .putBoolean("alveRiaDefaults", true)
        .apply()
    }
    MainActivity.serverSocket = Paths(this).screenSocket.path
    // Picks recorded for zink are moved over to turnip
    if (Settings.prefs(this).getString("driver", null) == "zink") {
      Settings.prefs(this).edit().putString("driver", "turnip").apply()
    }
    // In each JSON store an existing turnip entry wins over zink; the zink entry is removed either
    // way and the object is always written back.
    for (key in listOf("driverOptionsById", "driverGames", "driverChecks", "driverSettings")) {
      val editor = Settings.prefs(this).edit()
      val json = Elf.read(this, key)
      if (json.has("zink") && !json.has("turnip")) {
        json.put("turnip", json.get("zink"))
      }
      json.remove("zink")
      editor.putString(key, json.toString()).apply()
    }
    // Runs on every start with the current CPU value; the launch path calls it again with false
    // when that value changes.
    Drivers.setGraphicsDefaults(this, Drivers.cpu(this), true)
    // Move options stored under the old shared key to the chosen driver
    val driver = Drivers.chosen(this)
    val prefs = Settings.prefs(this)
    // A missing value counts as empty, and the key is removed after copying, so this move happens
    // at most once.
    val options = prefs.getString("driverOptions", "") ?: ""
    if (options.isNotEmpty()) {
      Elf.setOptions(driver, options, this)
      prefs.edit().remove("driverOptions").apply()
    }
    registerActivityLifecycleCallbacks(GameScreens)
    // Reaching Factorio clears any earlier map-open trouble.
    // Every change a listener hears is about the game (Session.Identity.FACTORIO).
    Session.listeners.add { GameScreens.mapOpenTrouble = false }
    if (isDebuggable()) {
      ContextCompat.registerReceiver(
        this,
        DebugPad,
        IntentFilter("dev.alveria.debug.PAD"),
        ContextCompat.RECEIVER_EXPORTED,
      )
    }
  }

  override fun onTrimMemory(level: Int) {
    super.onTrimMemory(level)
    // TRIM_MEMORY_UI_HIDDEN only means the UI went to the background, so it is not logged, and
    // nothing is logged outside a game.
    if (Session.inGame && level != ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
      ScreenLog.add("Android asks to free memory (trim level $level)")
    }
  }
}
