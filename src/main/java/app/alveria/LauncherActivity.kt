/*
 * Hosts the launcher's single screen: a frame-animated Stage backdrop sits under stacked screens
 * (welcome, import, progress, home, settings), and exactly one of those screens is shown at a
 * time. Every state change goes through refresh(), which picks the screen from the loading,
 * importing, installed and settings flags, moves focus, and fills in text, saves and settings from
 * Session, Saves, Drivers and Settings. Slow work (driver fetches, bringing old saves, save
 * previews, starting the game) runs through background(...), and its completion callback clears
 * the flag and calls refresh() again. Starting a game first passes a notification-permission step
 * and a memory estimate, then start() brings up the game's servers, driver, window manager and the
 * game itself under a lock on Session.
 */
package app.alveria

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Choreographer
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.alveria.core.controller.ButtonMap
import app.alveria.core.controller.Input
import app.alveria.core.controller.gamepads
import app.alveria.core.controller.isGamepad
import app.alveria.core.drivers.Catalog
import app.alveria.core.drivers.DriverCheck
import app.alveria.core.drivers.Drivers
import app.alveria.core.drivers.Gpu
import app.alveria.core.game.CpuBoost
import app.alveria.core.game.GameEnding
import app.alveria.core.game.LastRun
import app.alveria.core.game.MemoryNeed
import app.alveria.core.game.Session
import app.alveria.core.game.installedVersion
import app.alveria.core.game.pending
import app.alveria.core.game.read
import app.alveria.core.game.untarXz
import app.alveria.core.logs.ScreenLog
import app.alveria.core.runtime.Program
import app.alveria.core.runtime.Runtime
import app.alveria.core.saves.OldApp
import app.alveria.core.saves.Saves
import app.alveria.core.system.Http
import app.alveria.core.system.KernelFiles
import app.alveria.core.system.Paths
import app.alveria.core.system.ProgressInputStream
import app.alveria.core.system.Settings
import app.alveria.core.system.background
import app.alveria.core.system.displayName
import app.alveria.core.system.isDebuggable
import app.alveria.core.system.nearest
import app.alveria.core.system.size
import app.alveria.ui.kit.Arrow
import app.alveria.ui.kit.CutoutPaddingListener
import app.alveria.ui.kit.DialogHost
import app.alveria.ui.kit.Dropdown
import app.alveria.ui.kit.Factorio
import app.alveria.ui.kit.Tone
import app.alveria.ui.kit.Window
import app.alveria.ui.kit.importFinished
import app.alveria.ui.kit.setShown
import app.alveria.ui.screens.game.GameScreens
import app.alveria.ui.screens.launcher.ChangesDialog
import app.alveria.ui.screens.launcher.FirstRunQuestions
import app.alveria.ui.screens.launcher.HomeScreen
import app.alveria.ui.screens.launcher.ImportProgressCallback
import app.alveria.ui.screens.launcher.ImportScreen
import app.alveria.ui.screens.launcher.SettingsScreen
import app.alveria.ui.screens.launcher.StartScreen
import app.alveria.ui.screens.launcher.WelcomeScreen
import app.alveria.ui.screens.layout.LayoutActivity
import app.alveria.ui.stage.Stage
import app.alveria.ui.stage.Stage.Scene
import com.termux.x11.MainActivity
import org.apkvision.port135421.Entry
import org.json.JSONObject
import java.io.File
import java.util.Locale
import java.util.zip.ZipFile

/**
 * The lifecycle keeps the Stage in step with visibility. onStart builds it, onResume and onPause
 * start and stop its frame callback, and onStop releases it and drops it.
 */
class LauncherActivity : Activity() {
    val paths by lazy { Paths(this) }
    val settings by lazy { Settings(this) }

    /**
     * The host is handed refresh() as its callback. onBackPressed and refresh() both check
     * host.isOpen before acting on back presses or focus.
     */
    val host: DialogHost = DialogHost(this) { refresh() }
    /**
     * Maps a gamepad's descriptor and key code to a launcher key; dispatchKeyEvent reads it.
     */
    val buttons by lazy { ButtonMap(this) }

    /**
     * The Stage is added here in onStart and removed in onStop. It is added to root before the
     * screens, so it draws beneath them.
     */
    val stageHolder by lazy { FrameLayout(this) }
    val welcome by lazy { WelcomeScreen(this) }
    val startScreen by lazy { StartScreen(this) }
    val importing by lazy { ImportScreen(this, LauncherActivityHandler(this, 3)) }
    val home by lazy { HomeScreen(this) }
    val settingsScreen by lazy { SettingsScreen(this) }
    val questions by lazy { FirstRunQuestions(this) }
    /** The start screen's progress, which the driver fetch and the start steps report to. */
    val startProgress get() = startScreen.progress
    /** The step the driver fetch last showed; a repeat of it only moves the bar. */
    var fetching: String? = null

    /**
     * Kept as one stored instance so that the remove in onPause matches the add in onResume by
     * identity. runOnUiThread moves the refresh onto the UI thread whatever thread the listener is
     * called from.
     */
    val sessionChanged: () -> Unit = { runOnUiThread { refresh() } }

    /**
     * Null between onStop and the next onStart, so every use goes through a safe call.
     */
    var stage: Stage? = null

    /**
     * Both loading and importingNow take priority over every other screen in refresh(), and
     * onBackPressed ignores back while either is set.
     */
    var loading = false
    var importingNow = false
    /**
     * While non-null, it replaces the home title, and refresh() disables the buttons and save
     * rows.
     */
    var busy: String? = null    // a slow operation is running on this screen
    /**
     * Cleared by play() before a start. Shown on the welcome screen, and as the home footer
     * message in place of how the last game ended.
     */
    var error: String? = null
    var settingsOpen = false

    // Set while a system picker or a permission dialog is open.
    var onPicked: ((List<Uri>) -> Unit)? = null
    /**
     * Set by play() just before the permission request. onRequestPermissionsResult runs it once
     * and clears it.
     */
    var afterAsking: (() -> Unit)? = null
    /**
     * When it returns true, dispatchKeyEvent stops there and the key is consumed.
     */
    var keyCapture: ((KeyEvent) -> Boolean)? = null
    /**
     * The scene and in-game flag that focus was last set for. refresh() only moves focus when this
     * pair changes, so repeated refreshes don't pull focus away from where the user left it.
     */
    var focusedFor: Pair<View, Boolean>? = null

    /**
     * Records the answer in settings.driverDownloads: "on" plus an immediate fetch when Download
     * is tapped, "off" when the dialog is dismissed.
     */
    fun askDriverDownloads() {
        host.show("More drivers", 460, "Not now",
            arrayOf<View>(Factorio.button(this, "Download", Tone.GREEN, Arrow.RIGHT) {
                settings.driverDownloads = Settings.Consent.ON
                host.close()
                fetchDrivers { refresh() }
            }),
            onDismiss = { settings.driverDownloads = Settings.Consent.OFF },
            content = { box: ViewGroup ->
                box.addView(TextView(this).apply {
                    text = "Download more graphics drivers for this phone?"
                })
            })
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // Applied to the incoming base context right after it is attached, before any view is
        // created.
        Factorio.scaleUi(this, newBase)
    }

    /**
     * Gamepad keys are translated through buttons. Keys from other devices, and gamepad keys with
     * no mapping, fall through to normal dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A key capture, when set, sees the key first.
        val capture = keyCapture
        if (capture == null || !capture(event)) {
            val device = event.device
            val target = if (device != null && device.isGamepad()) {
                // moved returns null when this device and key have no entry, which sends the event
                // down the normal path at the next check.
                buttons.moved(device.descriptor, event.keyCode)
            } else {
                null
            }
            if (target == null) return super.dispatchKeyEvent(event)
            // Gamepad keys are re-sent as the launcher key they are mapped to; unmapped ones are dropped.
            if (target.launcherKey != 0) {
                // Everything except the key code is copied from the original event, so timing,
                // repeat count, action and source stay consistent for the views receiving it.
                val used = super.dispatchKeyEvent(KeyEvent(event.downTime, event.eventTime,
                    event.action, target.launcherKey, event.repeatCount, event.metaState,
                    event.deviceId, event.scanCode, event.flags, event.source))
                // A D-pad key that no view took gets the focus move the window would have made.
                val direction = DIRECTIONS[target.launcherKey]
                if (!used && direction != null && event.action == KeyEvent.ACTION_DOWN) {
                    val focused = window.decorView.findFocus()
                    if (focused == null) window.decorView.restoreDefaultFocus()
                    else focused.focusSearch(direction)?.requestFocus(direction)
                }
            }
        }
        // Reached for captured keys, remapped keys and keys whose target has launcherKey 0. All of
        // them count as consumed.
        return true
    }

    /**
     * Setting loading makes refresh() show the start screen with this message. When the background
     * refresh finishes, loading is cleared and the screens are redrawn before then runs.
     */
    fun fetchDrivers(then: () -> Unit) {
        loading = true
        // The wording depends on whether downloads are enabled: a list fetch, or a lookup for this
        // phone's GPU. Gpu.name falls back to the word GPU when it is null.
        val message = if (Drivers.downloads(this)) {
            "Fetching the driver list"
        } else {
            "Finding the driver for your " + (Gpu.name ?: "GPU")
        }
        startScreen.progress.show(message, 0f)
        refresh()
        background("drivers", { Drivers.refresh(this) }) {
            loading = false
            refresh()
            then()
        }
    }

    fun fetchDrivers() = fetchDrivers { refresh() }

    /** The fetch reports on the start screen; these callers pass callbacks that do nothing. */
    fun fetchDrivers(onProgress: Function<*>, onLog: Function<*>) = fetchDrivers { refresh() }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The old-saves picker is handled on its own and always returns here, so it never reaches
        // onPicked.
        if (requestCode == requestOldSaves) {
            val folder = data?.data
            if (resultCode == RESULT_OK && folder != null) {
                // Only a folder whose content authority matches this string is accepted. Any other
                // folder sets error and stops without copying anything.
                if (folder.authority != "app.alveria.files") {
                    error = "That folder isn't the old Pocket Foundry's: try the other Pocket Foundry in the menu."
                    refresh(); return
                }
                error = null; loading = true; startScreen.progress.show("Bringing your saves", 0f); refresh()
                // The handler stops loading, says how it went and, on success, marks the saves
                // brought.
                background("old-saves", { OldApp.bringSaves(this, folder) }, LauncherActivityHandler(this, 2))
            }
            return
        }
        // Import results always go to importGame. Any other code uses the one-shot onPicked, which
        // is cleared even when the picker was cancelled.
        val called = when (requestCode) {
            requestImport -> { files: List<Uri> -> importGame(files) }
            else -> onPicked.also { onPicked = null }
        }
        val clip = data?.clipData
        // A multiple selection arrives as clipData and a single one as data. With neither, the
        // list is empty and nothing is called.
        val data2 = if (clip != null) {
            (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        } else {
            listOfNotNull(data?.data)
        }
        // Called only on RESULT_OK with at least one Uri.
        if (resultCode == RESULT_OK && data2.isNotEmpty()) called?.invoke(data2)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // An open dropdown is closed first.
        if (Dropdown.dismissOpen()) return
        // Back peels one layer per press, in order: dropdown, dialog, settings screen. Only then
        // is the activity allowed to finish.
        if (host.isOpen) { host.close(); return }
        if (settingsOpen) { settingsOpen = false; refresh(); return }
        // Back is swallowed during a driver fetch, save move or import, so the activity isn't
        // finished in the middle of one.
        if (importingNow || loading) return
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Entry.show(this)
        // started lives in the companion object, so recreating the activity (for example on
        // rotation) doesn't fetch again.
        if (!started) {
            // The drivers are fetched once per process, not on every recreation.
            started = true
            fetchDrivers { refresh() }
        }
        Factorio.edgeToEdge(this)
        // Screens added later sit above earlier ones. The settings panel is added last, inside a
        // Window, so it covers the rest when shown.
        val screens = FrameLayout(this)
        screens.setOnApplyWindowInsetsListener(insetsListener())
        Factorio.add(screens, welcome.view, 460, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        Factorio.add(screens, importing.view, 560, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        Factorio.add(screens, startScreen.view, 560, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM, bottom = 24)
        Factorio.add(screens, home.view)
        val panel = Window(this)
        Factorio.add(panel, settingsScreen.view)
        Factorio.add(screens, panel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER, 24, 16, 24, 16)
        val root = FrameLayout(this)
        // The root's own colour shows wherever neither the Stage nor a screen draws.
        root.setBackgroundColor(0xff091726.toInt())
        Factorio.add(root, stageHolder)
        Factorio.add(root, screens)
        setContentView(root)

        // Warn once per process when a release build isn't signed with the expected key.
        if (!checked) {
            checked = true
            if (!isDebuggable()) {
                @Suppress("DEPRECATION")
                val signingInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
                // With several signers the APK's current signers are used. Otherwise the
                // certificate history is used, which includes earlier keys of a rotated one.
                val signatures: Array<Signature> = when {
                    signingInfo == null -> emptyArray()
                    signingInfo.hasMultipleSigners() -> signingInfo.apkContentsSigners
                    else -> signingInfo.signingCertificateHistory
                }
                // A single matching signature is enough to skip the dialog. The return leaves
                // onCreate, but this is its last step anyway.
                if (signatures.any { it.hashCode() == -1526647951 }) return
                host.show("Modified copy", 460, "Continue",
                    arrayOf<View>(Factorio.button(this, "GitHub", Tone.GREEN, Arrow.RIGHT) { host.close() }),
                    content = { box: ViewGroup ->
                        box.addView(TextView(this).apply {
                            text = "This copy of Pocket Foundry isn't signed by its makers."
                        })
                    })
            }
        }
    }

    override fun onPause() {
        // The listener is removed while paused, so session changes don't refresh hidden views.
        // onResume adds it back and refreshes to catch up.
        Session.listeners.remove(sessionChanged)
        // The Stage is only stopped here, not released, so onResume can restart its frame
        // callback.
        stage?.let {
            it.running = false
            Choreographer.getInstance().removeFrameCallback(it)
        }
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // afterAsking runs whether the permission was granted or denied. Because play() already
        // set askedNotifications, the re-entered play() goes straight past the permission step.
        if (requestCode == requestNotifications) {
            val after = afterAsking
            if (after != null) {
                afterAsking = null
                after()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarts only a Stage that isn't already running, so a callback is never posted twice.
        // lastTick is reset to -1L instead of keeping its value from before the pause.
        stage?.takeIf { !it.running }?.also {
            it.running = true
            it.lastTick = -1L
            Choreographer.getInstance().postFrameCallback(it)
        }
        Factorio.immersive(this)
        Session.listeners.add(sessionChanged)
        refresh()
        // An automatic change is put up for review first, when no game runs and no dialog is open.
        val change = pending()
        if (change != null && !Session.inGame && !host.isOpen) ChangesDialog(this, change).show()
        // At most one first-run question, when no game runs and no dialog is open.
        LauncherAction(this, 10)()
    }

    override fun onStart() {
        super.onStart()
        // A Stage that survived onStop is never replaced; a new one is made only after onStop has
        // cleared it, or on the first start.
        if (stage != null) return
        stage = Stage(this, paths).also { Factorio.add(stageHolder, it) }
    }

    // A released Stage cannot be restored by onResume, so it is rebuilt onStart instead.
    override fun onStop() {
        // The Stage is taken out of the view tree and marked released before its frame callback,
        // factory and layers are freed, so nothing draws into it while it is torn down.
        stage?.also {
            stageHolder.removeView(it)
            it.released = true
            it.running = false
            Choreographer.getInstance().removeFrameCallback(it)
            it.factory?.release()
            it.layers.clear()
        }
        stage = null
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) Factorio.immersive(this)           // re-assert after the system bars come back
    }

    @Suppress("DEPRECATION")
    fun pick(code: Int, mimes: List<String>, multiple: Boolean) {
        startActivityForResult(openDocument(mimes, multiple), code)
    }

    /** Starts a system picker whose result comes back to onActivityResult under [code]. */
    inner class Picker(private val code: Int) {
        @Suppress("DEPRECATION")
        fun launch(intent: Intent) = startActivityForResult(intent, code)
    }

    /** The game archive's picker; its result goes to importGame. */
    val gamePicker = Picker(requestImport)
    /** The old app's folder, or its SEND_SAVES answer; the result goes to OldApp.bringSaves. */
    val oldSavesPicker = Picker(requestOldSaves)
    /** Any other file; the result goes to the one-shot onPicked. */
    val filesPicker = Picker(requestFiles)

    fun pickGame() = gamePicker.launch(openDocument(emptyList(), false))

    /** Back to the running game's screen. */
    fun showGame() = startActivity(Intent(this, MainActivity::class.java))

    /**
     * A running game whose input matches the chosen controls is edited in place; otherwise the
     * layout editor opens on its own.
     */
    fun editLayout() {
        if (Session.state != Session.State.RUNNING && Session.state != Session.State.PAUSED
            || (Session.input == Input.KEYS)
            != (settings.controls == Settings.ScreenControls.MOUSE_AND_KEYS)) {
            startActivity(Intent(this, LayoutActivity::class.java))
        } else {
            // Settings are closed here so that the launcher does not show them on return.
            GameScreens.editorRequested = true
            settingsOpen = false
            showGame()
        }
    }

    /** The screens keep clear of the display cutout. */
    fun insetsListener(): View.OnApplyWindowInsetsListener = CutoutPaddingListener()

    /** Driver set-up steps, posted to the start screen from any thread. */
    fun progress(text: String, fraction: Float) = LauncherActivityStartProgress(this)(text, fraction)

    /** After "Your saves are here": the saves that came need the game imported once more. */
    fun finishOldSaves(count: Int) {
        if (count > 0 && installedVersion() == null) pickGame() else refresh()
    }

    /**
     * Unpacks the picked .tar.xz into the staging folder, refuses anything that isn't the full
     * Linux arm64 game, then swaps it into the game folder. The import screen shows the share of
     * the archive read so far.
     */
    fun importGame(files: List<Uri>) {
        val uri = files.first()
        val paths = paths
        importingNow = true
        error = null
        importing.file = uri.displayName(this) ?: ""
        importing.show(0)
        refresh()
        background("import", {
            paths.gameStaging.deleteRecursively()
            val size = uri.size(this) ?: -1L
            val input = contentResolver.openInputStream(uri) ?: kotlin.error("Couldn't open the file")
            ProgressInputStream(input, size, ImportProgressCallback(importing)).use {
                it.untarXz(paths.gameStaging, 0)
            }
            // Factorio's own archive keeps the game in one top folder; an archive of the game's
            // folders themselves is taken as it is.
            val candidate = paths.gameStaging.listFiles()?.singleOrNull()?.takeIf { it.isDirectory }
                ?: paths.gameStaging
            CpuBoost.refusal(paths, candidate)?.let {
                paths.gameStaging.deleteRecursively()
                kotlin.error(it)
            }
            CpuBoost.replace(paths, candidate)
            paths.gameStaging.deleteRecursively()
        }, importFinished({ message -> LauncherActivityHandler(this, 1)(message) }, importing))
    }

    /**
     * The method runs up to three passes: a permission request that calls back into play, a memory
     * check whose Start anyway button calls play(export, true), and finally the start itself on a
     * background thread.
     */
    fun play(export: File?, now: Boolean) {
        // Notification permission is asked once, before the first start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
            !settings.askedNotifications) {
            settings.askedNotifications = true
            afterAsking = { play(export, now) }
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), requestNotifications)
            return
        }
        // Before a normal start, the memory the game will need is compared with what the phone has free.
        if (!now) {
            val startNow = { play(export, true) }
            val paths = Paths(this)
            val fastStart = Settings(this).fastStart && paths.atlasCache.exists()
            // saveMb estimates memory from the save archive. Example: 200 chunk entries give 200
            // shl 20 = 209,715,200 bytes, which is 200 MB × 15 = 3000 MB. With no chunks and a 3
            // MB level.dat the estimate is 45 MB. A level.dat under 1 MB rounds down to 0, as does
            // an archive that can't be opened.
            val saveMb = if (export == null) 0L else {
                val bytes = runCatching {
                    ZipFile(export).use { zip ->
                        var chunks = 0L
                        var level = 0L
                        for (entry in zip.entries()) {
                            val name = entry.name.substringAfterLast('/')
                            when {
                                MemoryNeed.CHUNK.matches(name) -> chunks++
                                name == "level.dat" -> level = entry.size.coerceAtLeast(0L)
                            }
                        }
                        // Each chunk counts as one megabyte; without chunks, level.dat's size is used.
                        if (chunks > 0) chunks shl 20 else level
                    }
                }.getOrDefault(0L)
                bytes / 1048576L * 15L
            }
            // /proc/meminfo is in kB.
            val memory = KernelFiles.keyValues(File("/proc/meminfo"))
            // MemAvailable plus SwapFree, converted to MB. For example, 3,000,000 kB plus
            // 1,048,576 kB gives 3953 MB. This is null when MemAvailable is absent, and then only
            // the other two conditions can raise the warning.
            val phoneMb = memory["MemAvailable"]?.let { (it + (memory["SwapFree"] ?: 0L)) / 1024L }

            var modded = false
            // The extra content counts as on when its folder exists, unless mod-list.json names it
            // with enabled false. An unreadable list, or one without the entry, leaves it on.
            if (File(paths.gameReadData, "space-age").isDirectory) {
                modded = true
                val mods = runCatching {
                    JSONObject(File(paths.gameData, "mods/mod-list.json").readText()).getJSONArray("mods")
                }.getOrNull()
                if (mods != null) {
                    for (i in 0 until mods.length()) {
                        val mod = mods.optJSONObject(i)
                        if (mod != null && mod.optString("name") == "space-age") {
                            modded = mod.optBoolean("enabled", true)
                            break
                        }
                    }
                }
            }

            val driverSettings = Settings(this)
            val driver = Drivers.chosen(this)
            // If the user hasn't chosen graphics and the stored driver differs from the current
            // one, the sprite quality is guessed. A non-CPU driver with no brief check result gets
            // high; otherwise the driver's default is used. In every other case the saved quality
            // is used.
            val sprites = if (!driverSettings.graphicsChosen && driverSettings.graphicsDriver != driver) {
                if (driver != "cpu" && DriverCheck.current(this, driver)?.let { DriverCheck.brief(it) } == null) {
                    Settings.SpriteQuality.HIGH
                } else {
                    Drivers.defaultSprites(this, driver, driver == "cpu")
                }
            } else {
                driverSettings.spriteQuality
            }
            val high = sprites == Settings.SpriteQuality.HIGH
            // Base need in MB. Example: unmodded with high sprites and fast start gives 1100 ×
            // 0.75 = 825, and with a 45 MB save the total is 870 MB.
            val baseMb = if (modded) {
                if (high) 4500L else 2200L
            } else if (high) {
                1100L
            } else {
                900L
            }
            val needMb = (if (fastStart) (baseMb * 0.75).toLong() else baseMb) + saveMb
            val check = MemoryNeed.Check(phoneMb, needMb, saveMb)
            val lastGame = Session.lastGame
            // Also warns when the previous game was closed for memory or failed out of memory,
            // even if the free memory looks large enough.
            val closedForMemory = lastGame != null &&
                (lastGame.closedForMemory || lastGame.failure == GameEnding.Failure.OUT_OF_MEMORY)
            val warningWanted = read("app")["memory_warning"] == "always"
            // && binds tighter than ||, so this reads as (phoneMb != null && phoneMb < needMb) ||
            // closedForMemory || warningWanted.
            if (phoneMb != null && phoneMb < needMb || closedForMemory || warningWanted) {
                // Calls play with now true, which skips this whole block. The permission step has
                // already been asked by this point.
                val anyway = Factorio.button(this, "Start anyway") { host.close(); startNow() }
                val freeText = phoneMb?.let { "This phone has ${megabytes(it)} free. " } ?: ""
                val riskText = if (closedForMemory) "Last time Android closed it for memory while it loaded."
                    else "Android may close it while it loads."
                host.show("Short of memory", 520, "Back", arrayOf<View>(anyway),
                    content = { box: ViewGroup ->
                        box.addView(TextView(this).apply {
                            text = "${freeText}It needs about ${megabytes(check.neededMb)}. $riskText"
                        })
                    })
                return
            }
        }
        error = null; busy = "Starting\u2026"; refresh()
        // The export, if any, is loaded with --load-game. Failures come back as the result and are
        // shown through error; a start that worked opens the game screen.
        background("start", LauncherActivityLaunchAction(this, export, 1), LauncherActivityHandler(this, 4))
    }

    /**
     * Rebuilds everything visible from the current flags, Session, saves, drivers and settings. It
     * must run on the UI thread, which is why background callbacks and sessionChanged call it from
     * there.
     */
    fun refresh() {
        val installed = installedVersion()
        val inGame = Session.inGame

        // The first matching flag wins: loading, then importing, then not installed, then
        // settings, then home.
        val scene = when {
            loading -> startScreen.view
            importingNow -> importing.view
            installed == null -> welcome.view
            settingsOpen -> settingsScreen.view
            else -> home.view
        }
        // Exactly one of the five screens is shown; the others are hidden.
        listOf(startScreen.view, welcome.view, importing.view, home.view, settingsScreen.view).forEach { v ->
            v.setShown(v === scene)
        }
        val key = scene to inGame
        if (key != focusedFor) {
            // An open dropdown is closed only when the scene itself changes, not when only the
            // in-game flag does.
            if (scene !== focusedFor?.first) Dropdown.dismissOpen()
            focusedFor = key
            // An open dialog keeps the focus.
            if (!host.isOpen) when (scene) {
                // The welcome screen opens on Import.
                welcome.view -> welcome.importButton.requestFocus()
                else -> scene.requestFocus()
            }
        }
        when {
            // The Stage's scene and its two factors follow the same precedence as the screen
            // choice. During a driver fetch before installation, the welcome scene stays in place.
            loading -> if (installed == null) stage?.show(Scene.WELCOME, 1f, 1f)
                else stage?.show(Scene.FACTORY, .75f, 1f)
            importingNow -> stage?.show(Scene.IMPORT, 1f, 1f)
            installed == null -> stage?.show(Scene.WELCOME, 1f, 1f)
            settingsOpen -> stage?.show(Scene.FACTORY, .55f, 1f)
            inGame -> stage?.show(Scene.FACTORY, .55f, .8f)
            else -> stage?.show(Scene.FACTORY, .75f, 1f)
        }

        val welcome = welcome
        // With no stored error, an installed folder is checked for the expected game binary and
        // for the base graphics' entity folder. The first one missing gives the message.
        val error = error ?: Paths(this).let { paths ->
            if (paths.game.exists()) {
                val binary = paths.gameBinary.relativeTo(paths.game)
                val graphics = File(paths.baseGraphics, "entity").relativeTo(paths.game)
                when {
                    !paths.game.resolve(binary).exists() -> "That isn't the Linux arm64 build of Factorio ($binary is missing)"
                    !paths.game.resolve(graphics).isDirectory -> "That's Factorio's headless server, which has no graphics: import the full game."
                    else -> null
                }
            } else {
                null
            }
        }
        // Only the "cpu" and "phone" results produce a note; any other driver leaves it empty and
        // hidden.
        val recommended = Drivers.recommended(welcome.launcher)
        welcome.gpuNote.text = when (recommended) {
            "cpu" -> "No GPU driver for this phone's ${Gpu.name} yet: the game runs on the CPU, slowly."
            "phone" -> "This phone's ${Gpu.name} runs the game through its own driver."
            else -> ""
        }
        welcome.gpuNote.setShown(welcome.gpuNote.text.isNotEmpty())
        welcome.error.text = error
        welcome.error.setShown(error != null)

        // Everything below fills the home and settings screens, which can't be shown without an
        // install.
        if (installed == null) return

        val home = home
        val busy = busy
        // Starts from the stored error only; the install checks above appear on the welcome screen
        // alone.
        var message = this.error
        val playing = Session.inGame
        // The save card shows the newest save.
        val newest = Saves.all(home.paths).firstOrNull()
        // busy replaces the title. Otherwise Session.state's ordinal picks it: 0 idle, 1 and 2
        // paused, 3 quitting. Any other ordinal throws.
        home.title.text = busy ?: when (Session.state.ordinal) {
            0 -> "Pocket Foundry"
            1, 2 -> "Paused"
            3 -> "Quitting\u2026"
            else -> throw NoWhenBranchMatchedException()
        }
        home.continueSave.setShown(!playing && newest != null)
        if (newest != null) {
            home.continueSave.text = Factorio.withNote("Continue  ", newest.nameWithoutExtension,
                0xff163218.toInt(), 14, "")
        }
        home.resume.setShown(playing)
        home.quit.setShown(playing)
        home.groove.setShown(playing || newest != null)
        home.mainMenu.setShown(!playing)
        val idle = busy == null
        listOf(home.continueSave, home.mainMenu, home.settings).forEach { it.isEnabled = idle }
        // Resume and Quit also need a live session, not just being in game.
        listOf(home.resume, home.quit).forEach { it.isEnabled = idle && Session.live }

        val card = home.card
        card.view.setShown(newest != null)
        if (newest != null) {
            card.name.text = newest.nameWithoutExtension
            card.time.text = if (!playing) Factorio.whenSaved(card.context, newest) else "Paused"
            val previewKey = Saves.previewKey(newest)
            // The preview is reloaded only when the save's key changes. The image is cleared
            // first, and a late result is applied only if the card still wants that same key, so
            // an older load can't overwrite a newer one.
            if (previewKey != card.previewOf) {
                card.previewOf = previewKey
                card.image.setImageDrawable(null)
                background("preview", { Saves.preview(newest, 2) }) { result ->
                    if (card.previewOf == previewKey) card.image.setImageBitmap(result.getOrNull())
                }
            }
        }

        // The older saves; the newest is Continue.
        home.recent.setShown(!playing)
        home.inGameGap.setShown(playing)
        if (!playing) {
            val older = Saves.all(home.paths).drop(1)
            val recentSaves = home.recentSaves
            home.recentTitle.text = if (older.isEmpty()) "Saves" else "Recent"
            // idle is part of the signature, so the rows are rebuilt when busy toggles, which
            // updates their enabled state and alpha.
            val signature = older.map { Saves.previewKey(it) } + idle.toString()
            if (signature != home.recentOf) {
                home.recentOf = signature
                recentSaves.removeAllViews()
                // At most six older saves are listed below Continue.
                older.take(6).forEach { save ->
                    recentSaves.addView(Factorio.row(home.launcher, 16) {
                        addView(TextView(home.launcher).apply { text = save.nameWithoutExtension })
                    }.apply {
                        Factorio.pad(this, 6, 3)
                        background = RippleDrawable(ColorStateList.valueOf(0xff414040.toInt()), null,
                            ColorDrawable(0xffffffff.toInt()))
                        isEnabled = idle
                        alpha = if (idle) 1f else .5f
                        // Goes through the normal start with its memory check, passing the save as
                        // the export.
                        setOnClickListener { home.launcher.play(save, false) }
                    })
                }
            }
        }

        // How the last game ended, when nothing else is to be shown.
        val failure = Session.lastGame?.takeUnless { message != null || playing }
        if (message == null) message = if (failure != null) {
            val exit = failure.exit
            // The cases are tried in order: no exit status shows who closed it; no window offers a
            // fallback driver; a known failure gets a sentence and a suggestion; anything else
            // shows the exit status.
            when {
                exit == null -> failure.closedBy
                failure.noWindow -> {
                    val stuck = failure.driver
                    // When the chosen driver is still the one that failed to open a window, there
                    // is no other driver to name, so the generic line is shown.
                    val fallback = Drivers.chosen(home.launcher).takeIf { it != stuck }
                    if (fallback == null) "The graphics driver didn't start. See Logs."
                    else "${Drivers.find(home.launcher, stuck)?.name} didn't start. " +
                        "Next game: ${Drivers.find(home.launcher, fallback)?.name}."
                }
                failure.failure != null -> {
                    val sentence = GameEnding.sentence(
                        Drivers.find(home.launcher, failure.driver)?.name ?: "The graphics driver",
                        failure.failure!!, failure.stage)
                    val stuck = failure.driver
                    val fallback = Drivers.chosen(home.launcher)
                    // If the failing driver is still chosen, the first other GLES driver from the
                    // catalog is suggested. If there is none, the message points to Logs.
                    if (fallback == stuck) {
                        // Another GLES driver is suggested, if there is one.
                        val next = Drivers.all(home.launcher).firstOrNull {
                            it.entry?.kind == Catalog.Kind.MOBILEGLUES && it.id != fallback
                        }
                        if (next != null) "$sentence Try ${next.name}: Settings -> Driver."
                        else "$sentence See Logs."
                    } else {
                        "$sentence Next game: ${Drivers.find(home.launcher, fallback)?.name ?: fallback}."
                    }
                }
                else -> "Factorio stopped unexpectedly (${exit.status}). See Logs."
            }
        } else {
            null
        }
        // The report button is shown for a known failure or a recorded closer, and never while
        // playing or while an error is pending.
        home.report.setShown(failure?.failure != null || failure?.closedBy != null)

        home.footerLeft.setTextColor(if (message != null) 0xffff9b8f.toInt() else 0xffffffff.toInt())
        home.footerLeft.textSize = if (message != null) 13f else 15f
        home.footer.setShown(message != null || playing)
        // An error fills the left footer and leaves the right one empty. While playing, the footer
        // shows the last save time, or Never.
        val footer: Pair<String, CharSequence> = when {
            message != null -> message to ""
            playing -> "Last saved" to (newest?.let { Factorio.savedAgo(it, true) } ?: "Never")
            else -> "" to ""
        }
        home.footerLeft.text = footer.first
        home.footerRight.text = footer.second

        // The settings screen is synced from its own settings object and x11 scales on every
        // refresh, so its values match what is stored.
        val screen = settingsScreen
        val ready = this.busy == null
        val launcher = screen.launcher
        val settings = screen.settings
        val x11 = screen.x11
        val scales = x11.resolutionScales
        // The stored scale may not be in the list, so the nearest listed value is selected.
        screen.resolution.selected = scales.indexOf(scales.nearest(x11.resolutionScale))
        // coerceAtLeast(0) selects the first option when a stored value isn't among the choices.
        screen.border.selected = SettingsScreen.BORDERS.indexOfFirst { it.first == settings.border }.coerceAtLeast(0)
        screen.frameRate.selected = Settings.FRAME_RATES.indexOf(settings.frameRate)
        screen.sprites.selected = Settings.SPRITE_QUALITIES.indexOf(settings.spriteQuality).coerceAtLeast(0)
        screen.graphics.selected = if (settings.lightGraphics) 1 else 0
        screen.touch.selected = Settings.TOUCHES.indexOf(settings.touch).coerceAtLeast(0)
        screen.controls.selected = Settings.CONTROLS.indexOf(settings.controls).coerceAtLeast(0)
        screen.trackpadSpeed.selected = Settings.TRACKPAD_SPEEDS.indexOf(settings.trackpadSpeed).coerceAtLeast(0)
        screen.trackpadSpeedRow.setShown(settings.touch != Settings.Touch.DIRECT)
        screen.longPress.selected = Settings.LONG_PRESSES.indexOf(settings.longPress).coerceAtLeast(0)
        screen.showFastStart()
        screen.showOverlay()
        screen.note.setShown(Session.inGame)
        screen.credit.setShown(!Session.inGame)
        screen.editLayout.setShown(Session.live)
        screen.layoutLater.setShown(!Session.live)
        screen.importAgain.isEnabled = !Session.inGame && ready
        screen.driverDownloads.isChecked = settings.driverDownloads == Settings.Consent.ON
        screen.shareResults.isChecked = settings.shareResults == Settings.Consent.ON

        // The id this phone's results are filed under.
        val prefs = Http.prefs(launcher)
        val installation = prefs.getString("resultsId", null)
            ?: prefs.getString("reportInstallation", null)
        val shortId = installation?.take(8)
        screen.shareResultsLabel.text = Factorio.withNote("Share results",
            if (shortId == null) "how each game ran" else "how each game ran, id $shortId")

        // "None connected" when there is no controller to configure.
        val has = gamepads(launcher).any()
        screen.controllerButtons.isEnabled = has
        screen.controllerButtons.text = if (has) "Change" else "None connected"
        screen.driver.text = Drivers.find(launcher, Drivers.chosen(launcher))?.name ?: ""
    }

    /** Starts the game's servers, driver, window manager and the game itself, with [args]. */
    fun start(args: List<String>) {
        // This only posts a refresh; start carries on to Runtime.prepare below.
        if (!Runtime.isInstalled(this)) {
            runOnUiThread { refresh() }
        }
        // A function reference to progress, handed to setUpDriver so that driver setup can report
        // its steps.
        val progress = ::progress
        // The in-game check and the whole launch run under one lock on Session, so two concurrent
        // starts can't both pass the check and launch twice.
        synchronized(Session) {
            if (Session.inGame) return
            val paths = Paths(this)
            Runtime.prepare(this)
            val logDriver = Drivers.chosen(this)
            // The screen log is emptied, then its file, start time and driver are set together
            // under its own lock. The driver is replaced below by the one setUpDriver actually
            // returns.
            synchronized(ScreenLog) {
                val screenLog = Paths(this).screenLog
                screenLog.writeText("")
                ScreenLog.file = screenLog
                ScreenLog.start = SystemClock.uptimeMillis()
                ScreenLog.driver = logDriver
            }
            val chosen = Drivers.chosen(this)
            paths.lastMemory.delete()
            // commit writes synchronously, so the open time, driver and gameLaunched = false are
            // stored before any server starts.
            Http.prefs(this).edit()
                .putLong("gameOpened", System.currentTimeMillis())
                .putString("gameDriver", chosen)
                .putBoolean("gameLaunched", false)
                .commit()
            // Launch order: bridges, X server, graphics driver, window manager, then the game with
            // args.
            Session.startBridges(this, paths)
            try {
                Session.startXServer(this, paths)
                val driver = Session.setUpDriver(this, paths, progress)
                ScreenLog.driver = driver
                Session.wm = Program.start(paths, listOf(paths.windowManager.path), paths.wmLog)
                Session.launchGame(this, paths, driver, args)
            } catch (e: Exception) {
                // Whatever was started is torn down before the failure is passed on.
                val game = Session.game
                if (game != null) {
                    Session.game = null
                    game.program.kill()
                    Session.state = Session.State.STOPPED
                }
                Session.stopServers()
                LastRun.closed(this)
                throw e
            }
        }
    }

    /**
     * The request codes tell onActivityResult and onRequestPermissionsResult apart. started and
     * checked last for the whole process, across activity recreation.
     */
    companion object {
        private const val requestNotifications = 2
        private const val requestImport = 3
        private const val requestOldSaves = 4
        private const val requestFiles = 5
        var started = false
        var checked = false
        /** The focus direction of each D-pad key. */
        private val DIRECTIONS = mapOf(KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP,
            KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN, KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT,
            KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT)
        /**
         * Example: 900 gives "900 MB" and 1536 gives "1.5 GB". Locale.ROOT keeps the decimal point
         * a dot in every language.
         */
        fun megabytes(mb: Long) = if (mb < 1024) "$mb MB"
            else String.format(Locale.ROOT, "%.1f GB", mb / 1024.0)

        /** A picker for one document, or several, of the given types; all types when empty. */
        fun openDocument(mimes: List<String>, multiple: Boolean) = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            if (mimes.isNotEmpty()) putExtra(Intent.EXTRA_MIME_TYPES, mimes.toTypedArray())
            if (multiple) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
    }

}
