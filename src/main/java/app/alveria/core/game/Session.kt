/*
 * Prepares and runs the game and the servers it depends on. Driver set-up checks, downloads and
 * may speed-test drivers in a loop until the chosen one holds still. gameEnvironment builds the
 * variables for a driver, and launchGame turns a driver check into a config file, an environment
 * and a started process. The shared state (xServer, wm, game, lastGame, state, input) lives on
 * this object; checkDriver, quit and the two-argument setUpDriver synchronize on it. State changes
 * reach the listeners through setState, which posts them to the main thread.
 */
package app.alveria.core.game

import android.content.Context
import android.content.Intent
import android.net.LocalSocket
import android.app.Activity
import android.os.Build
import android.os.SystemClock
import android.os.PerformanceHintManager
import android.system.OsConstants
import android.util.Log
import android.view.InputDevice
import app.alveria.LauncherActivity
import app.alveria.LauncherConverter
import app.alveria.core.controller.Input
import app.alveria.core.controller.devices
import app.alveria.core.controller.gamepads
import app.alveria.core.drivers.Catalog
import app.alveria.core.drivers.DriverCheck
import app.alveria.core.drivers.DriverImport
import app.alveria.core.drivers.Drivers
import app.alveria.core.drivers.Drivers.Compression
import app.alveria.core.drivers.Drivers.Outcome
import app.alveria.core.drivers.Elf
import app.alveria.core.drivers.LaunchCheck
import app.alveria.core.drivers.Gpu
import app.alveria.core.drivers.Route
import app.alveria.core.logs.GameResults
import app.alveria.core.logs.MemoryWatch
import app.alveria.core.logs.ScreenLog
import app.alveria.core.runtime.Program
import app.alveria.core.runtime.Runtime
import app.alveria.core.runtime.Sdl
import app.alveria.core.saves.Saves
import app.alveria.core.system.Paths
import app.alveria.core.system.Http
import app.alveria.core.system.Settings
import app.alveria.core.system.mainHandler
import app.alveria.ui.stage.StageCallbacks
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.roundToInt

/** A step's text and how far along it is, from 0 to 1. */
typealias Status = (String, Float) -> Unit

/**
 * The game and the servers it needs: driver set-up and checks, the X
 * server, the game process and its state.
 */
object Session {
    enum class State { STOPPED, RUNNING, PAUSED, QUITTING }

    /** Who a session change is about: the game. */
    enum class Identity { FACTORIO }

    /** One launch attempt and what is known about it. */
    class Game(
        val program: Program,
        val driver: String,
        /** Test run: its outcome is not recorded for the driver. */
        val testing: Boolean,
        /** The game's memory sampler. */
        val memory: MemoryWatch
    ) {
        /**
         * These flags are volatile so a change made on one thread is seen on others without a
         * lock.
         */
        @Volatile
        var deviceLost: Boolean = false
        @Volatile
        var crashLogged: Boolean = false
        /** Whether the game opened its window; only then does the driver count as working. */
        @Volatile
        var windowOpened: Boolean = false
        /** Whether quitting this game hung. */
        @Volatile
        var quitHung: Boolean = false
        /** Whether the game had no window. */
        @Volatile
        var noWindow: Boolean = false
        /** When the launch started. */
        val startedAt: Long = SystemClock.elapsedRealtime()
    }

    /**
     * An IOException, so code that catches IOException also catches this.
     */
    class NoOpenGL(message: String) : IOException(message)

    /** A test tool's name: lower-case letters, digits and dashes. */
    @JvmField
    val TOOL_NAME = Regex("[a-z0-9-]+")

    /**
     * maxOf over the four literals, so this is always 25.
     */
    val MARKER_LENGTH = maxOf(18, 16, 25, 10)

    /** glibc malloc tuning for the game. */
    val MEMORY = mapOf(
        "GLIBC_TUNABLES" to
            "glibc.malloc.mmap_threshold=${1024 * 1024}" +
            ":glibc.malloc.trim_threshold=${1024 * 1024}",
    )

    /** How the game says that no window could be opened. */
    val NO_WINDOW = listOf(
        "Failed to create an application window",
        "Failed to create OpenGL context",
        "Factorio crashed",
    )

    /** The X server that puts the game on the screen. */
    var xServer: Process? = null

    /**
     * stopServers sends it SIGTERM and clears it together with xServer.
     */
    var wm: Program? = null

    /** The game running now: its program, driver, whether it's a test tool, and its memory samples. */
    @JvmField
    var game: Game? = null

    /** The game running now, as the game screen and the service see it. */
    val playing: Game? get() = game

    /** The lock that launches, quits, pauses and resumes share: this object. */
    val lock: Any get() = this

    /** How the most recent game ended. */
    @JvmField
    @Volatile
    var lastGame: GameEnding.Ending? = null

    /** Where the game is. Setting it tells the listeners on the main thread. */
    @Volatile
    var state = State.STOPPED
        @JvmStatic get
        set(now) {
            // The listeners read state when the post runs, not now. Two quick changes can
            // therefore both report the later state.
            field = now
            mainHandler.post { listeners.forEach { it() } }
        }

    /** What the keys drive now, set every time a game starts. */
    @Volatile
    var input = Input.PAD
        private set

    /**
     * setState calls these on the main thread. Being copy-on-write, the list can gain or lose
     * listeners while a posted notification is iterating it.
     */
    val listeners = CopyOnWriteArrayList<() -> Unit>()

    /** Tells the listeners that something they show changed, such as how the last game ended. */
    var refresh: (() -> Unit)? = { listeners.forEach { it() } }

    /** Checks a driver now, starting the X server first if it isn't running. */
    fun checkNow(
        context: Context,
        paths: Paths,
        driver: String,
        env: Map<String, String>,
        onStatus: Status,
    ): JSONObject {
        // Reports progress only when the runtime still has to be installed; prepare runs in either
        // case.
        if (!Runtime.isInstalled(context)) onStatus("Getting ready", 0f)
        Runtime.prepare(context)
        // A driver check needs a display, so the X server is started only if none is recorded.
        // checkDriver and the set-up wrapper stop it afterwards.
        if (xServer == null) startXServer(context, paths)
        val name = Drivers.find(context, driver)?.name ?: driver
        // Each status line is prefixed with the driver's display name, or with its id when the
        // driver list doesn't know it.
        return DriverCheck.check(context, paths, driver, env) { text, progress ->
            onStatus("$name: $text", progress)
        }
    }

    /** The environment a game runs in with the given driver. */
    fun gameEnvironment(context: Context, paths: Paths, driverId: String): Map<String, String> {
        // Driver files come from this fresh Paths(context); the paths argument is used only for
        // the performance-hint entries.
        val remotePaths = Paths(context)
        val remote = DriverImport.downloaded(remotePaths, driverId)
        // The catalog's fixes for this GPU and Android version.
        val metadata = remote?.let {
            Catalog.fixesFor(
                Catalog.get(context), driverId,
                Gpu.name, Catalog.android,
            )
        }
        // Later fixes win on a shared key. If fix A sets X=1 and fix B sets X=2, the result has
        // X=2. With no downloaded driver, metadata is null and this is empty.
        val fixes = metadata?.fold(emptyMap<String, String>()) { merged, fix -> merged + fix.env }
            ?: emptyMap()
        // The route picks the loader set. PHONE and MOBILEGLUES put the libhybris entries after
        // their own, MESA_VULKAN puts them first, and IMPORTED points only at the driver's icd.json.
        val loader = when (Route.of(driverId, remote)) {
            Route.PHONE ->
                mapOf(
                    "VK_DRIVER_FILES" to remotePaths.hybrisIcd.path,
                    "VK_LAYER_PATH" to remotePaths.hybris.path,
                    "VK_INSTANCE_LAYERS" to "VK_LAYER_HYBRIS_compat",
                ) + Route.hybris(remotePaths, Runtime.properties["ro.vndk.version"] ?: "")
            Route.MESA_VULKAN ->
                Route.hybris(remotePaths, Runtime.properties["ro.vndk.version"] ?: "") + mapOf(
                    "VK_DRIVER_FILES" to File(DriverImport.folder(remotePaths, driverId), "icd.json").path,
                    "ALVERIA_HYBRIS" to File(remotePaths.hybris, "libhybris-common.so.1").path,
                )
            Route.IMPORTED ->
                mapOf(
                    "VK_DRIVER_FILES" to File(DriverImport.folder(remotePaths, driverId), "icd.json").path,
                    "MESA_VK_WSI_DEBUG" to "sw",
                )
            // Software and OpenGL routes add no loader variables; only the shared gate and later
            // layers apply.
            Route.CPU -> emptyMap()
            Route.MESA_OPENGL -> emptyMap()
            Route.MOBILEGLUES -> {
                val folder = DriverImport.folder(remotePaths, driverId)
                val hybris = remotePaths.hybris
                mapOf(
                    "SDL_VIDEO_FORCE_EGL" to "1",
                    "SDL_EGL_LIBRARY" to File(folder, "libmgx11.so").path,
                    "SDL_OPENGL_LIBRARY" to File(folder, "libmobileglues.so").path,
                    "MG_LIBRARY" to File(folder, "libmobileglues.so").path,
                    "MG_EGL_LIBRARY" to File(hybris, "libEGL.so.1").path,
                    "MG_GLES_LIBRARY" to File(hybris, "libGLESv2.so.2").path,
                    "MG_DIR_PATH" to File(folder, "mobileglues").path,
                    "EGL_PLATFORM" to "null",
                ) + Route.hybris(remotePaths, Runtime.properties["ro.vndk.version"] ?: "")
            }
        }
        // These three keys come first in the merge, so any later layer that sets the same key
        // replaces them.
        val gate = mapOf(
            "__EGL_VENDOR_LIBRARY_DIRS" to remotePaths.eglVendors.path,
            "MESA_LOADER_DRIVER_OVERRIDE" to "zink",
            "DRIRC_CONFIGDIR" to remotePaths.drirc.path,
        )
        // Performance hints, only where the phone's hint manager gives an update rate.
        val hints = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val phm = context.getSystemService(PerformanceHintManager::class.java)
            // Needs API 33 or newer and a hint manager whose preferred update rate isn't negative.
            // Otherwise no hint variables are added.
            if (phm != null && phm.preferredUpdateRateNanos >= 0) {
                Route.hybris(paths, Runtime.properties["ro.vndk.version"] ?: "") +
                    ("ALVERIA_HINTS" to File(paths.hybris, "libhybris-common.so.1").path)
            } else {
                emptyMap()
            }
        } else {
            emptyMap()
        }
        val logs = if (Settings(context).detailedLogs) {
            mapOf("ALVERIA_DETAILED_LOGS" to "1", "MESA_DEBUG" to "1")
        } else {
            emptyMap()
        }
        // Maps are added left to right, and a later map wins on a repeated key. If the gate sets
        // MESA_LOADER_DRIVER_OVERRIDE=zink and the driver's overrides set it to something else,
        // the override is what the game sees.
        return gate + loader + (remote?.env ?: emptyMap()) + fixes + hints + MEMORY + logs +
            Drivers.overrides(context, driverId)
    }

    /** Whether a game is running or quitting. */
    val inGame: Boolean @JvmStatic get() = state != State.STOPPED

    /** Whether a game runs or is paused, and can be resumed or quit. */
    val live: Boolean
        get() = (state == State.RUNNING || state == State.PAUSED) && game?.program?.process?.isAlive == true

    /**
     * Picks the input mode and the program, checks the driver, rewrites the game config and builds
     * the environment. It then starts the process and the watcher threads, and sets the state to
     * RUNNING. It throws NoOpenGL before anything is started when the driver gives no OpenGL.
     */
    fun launchGame(screen: LauncherActivity, paths: Paths, driver: String, args: List<String>) {
        paths.saves.listFiles { f: File -> Saves.MIME_TYPES.any { it == f.name } }
            ?.forEach { it.delete() }
        // A full keyboard counts only when no gamepad is connected.
        val padConnected = gamepads(screen).any()
        // The !padConnected term sits inside the predicate, so a connected gamepad makes this
        // false even when a physical alphabetic keyboard is plugged in.
        val keyboard = devices(screen).any {
            it.isVirtual.not() && it.isExternal &&
                it.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC && !padConnected
        }
        // Order matters: a real keyboard wins, then the keys setting or the app override
        // "keyboard"="1", but only without a pad; everything else is PAD.
        input = when {
            keyboard -> Input.KEYBOARD
            !padConnected &&
                (Settings(screen).controls == Settings.ScreenControls.MOUSE_AND_KEYS || screen.read("app")["keyboard"] == "1") ->
                Input.KEYS
            else -> Input.PAD
        }
        // A test tool runs in place of the game.
        val tool = screen.read("test")["program"]?.takeIf(TOOL_NAME::matches)
        val isTest: Boolean
        // The tool name must match TOOL_NAME in full, so a value with a slash or a dot is dropped
        // and the normal game starts.
        val argv = if (tool != null) {
            isTest = true
            listOf(paths.program(tool).path)
        } else {
            isTest = false
            listOf(paths.gameBinary.path, "--config", paths.config.path) + args
        }
        val env = gameEnvironment(screen, paths, driver)
        // Test tools, routes that aren't checked and drivers with ZINK_HIDE_EXTENSIONS skip the
        // check and use env as it stands. Only the last branch reads or runs a driver check and
        // merges its findings.
        val check = when {
            isTest -> LaunchCheck(env)
            !Route.of(paths, driver, null).checked -> LaunchCheck(env)
            "ZINK_HIDE_EXTENSIONS" in env -> LaunchCheck(env, gpuCompression = false)
            else -> {
                // A stored check is used as it is; only a missing one is run now.
                val from = DriverCheck.current(screen, driver)
                    ?: DriverCheck.check(screen, paths, driver, env) { _, _ -> }
                ScreenLog.add("driver check: ${DriverCheck.summary(from)}")
                LaunchCheck(
                    DriverCheck.withFindings(env, from) { saved, found ->
                        Route.of(paths, driver, null).textureWays(paths, found)
                            .firstOrNull { it.saved == saved }?.environment.orEmpty()
                    },
                    !from.optBoolean("noOpenGL"),
                    from.optBoolean("cache", true),
                    from.optBoolean("gpuCompression"),
                )
            }
        }
        // A driver that gives no OpenGL is marked to be skipped, and the launch is refused with a
        // message naming it.
        if (!check.openGL) {
            val name = Drivers.find(screen, driver)?.name ?: driver
            screen.around({ LastRun.noOpenGL(name) }, { Drivers.skip(screen, driver) })
            ScreenLog.add("not started: the driver gives no OpenGL, the next game skips it")
            throw NoOpenGL("$name gives the game no OpenGL on this phone: choose another in Settings -> Driver.")
        }
        // Test tools never change the stored graphics driver. Defaults are applied only when the
        // player hasn't chosen graphics settings, with the CPU flag true only for the "cpu"
        // driver.
        if (!isTest) {
            val settings = Settings(screen)
            if (settings.graphicsDriver != driver) {
                if (!settings.graphicsChosen) {
                    Drivers.setGraphicsDefaults(screen, driver == "cpu", false)
                }
                settings.graphicsDriver = driver
            }
        }
        // Fast start needs both the setting and the check's approval.
        val fast = Settings(screen).fastStart && check.cache
        val compressedSprites = Settings(screen).spriteQuality == Settings.SpriteQuality.LOW
        // The sprite atlas cache is kept only for the same driver, version and sprite quality.
        val fastKey = driver + " · " + DriverCheck.version(screen, driver) +
            if (compressedSprites) " · low sprites" else ""
        val prefs = Settings.prefs(screen)
        // The sprite atlas cache survives only if fast start is on and the stored key matches.
        // Changing the driver, the driver's check version or low sprites changes the key and
        // deletes the cached atlases.
        if (!fast || prefs.getString("atlasCacheMaker", null) != fastKey) paths.gameData
            .listFiles { f: File -> AtlasCache.isAtlas(paths, f) }?.forEach { it.delete() }
        prefs.edit()
            .putString("atlasCacheMaker", if (fast) fastKey else null).apply()
        // Low sprites never keeps GPU compression: it is lowered to CPU just below.
        var setting = Drivers.compression(
            paths, driver,
            check.gpuCompression,
            check.env,
        )
        val keysAndMouse = input != Input.PAD
        if (compressedSprites && setting == Compression.GPU) setting = Compression.CPU
        val mobileGlues = Route.of(paths, driver, null) == Route.MOBILEGLUES
        val config = paths.config
        val settings = Settings(screen)
        val applied = Settings.prefs(screen)
        val lightGraphics = settings.lightGraphics
        val uncompressed = setting == Compression.NONE
        val old = if (config.exists()) config.readText() else ""
        val spriteQuality = settings.spriteQuality
        // "none" when this launch is uncompressed. Otherwise "low-quality" once after an
        // uncompressed launch (the default true also covers a first run). Otherwise null, and the
        // player's value is left alone.
        val level = when {
            uncompressed -> "none"
            applied.getBoolean("uncompressedApplied", true) -> "low-quality"
            else -> null
        }
        // Light graphics turns the effects off; turning it off again turns them back on.
        val effects = if (!lightGraphics && !applied.getBoolean("lightApplied", false)) null else !lightGraphics
        val lowVramApplied = applied.getBoolean("lowVramApplied", false)
        // A config without a version line is started over.
        var text = if (!old.startsWith("; version=")) "; version=13\n" else old
        // setIni is applied one key at a time over the same text, so each call sees the previous
        // edits.
        text = FactorioConfig.setIni(text, "path", "read-data", paths.gameReadData.path)
        text = FactorioConfig.setIni(text, "path", "write-data", paths.gameData.path)
        text = FactorioConfig.setIni(
            text, "input", "input-method",
            if (keysAndMouse) "keyboard-and-mouse" else "game-controller",
        )
        // The UI scale is set only once; later changes by hand stay.
        if ("(?m)^ui-scale-mode=".toRegex() !in text) {
            text = FactorioConfig.setIni(text, "interface", "ui-scale-mode", "manual-display-points")
            text = FactorioConfig.setIni(text, "interface", "custom-proportional-ui-scale", "1.25")
        }
        text = FactorioConfig.setIni(
            text, "graphics", "graphics-quality",
            if (spriteQuality == Settings.SpriteQuality.LOW) "medium" else spriteQuality.id,
        )
        // Both compression keys always get the same value, true only for GPU compression.
        for (key in listOf("gpu-accelerated-compression", "gpu-accelerated-mipmap-compression")) {
            text = FactorioConfig.setIni(text, "graphics", key, (setting == Compression.GPU).toString())
        }
        if (level != null) {
            text = FactorioConfig.setIni(text, "graphics", "texture-compression-level", level)
        }
        // effects is null when light graphics is off and was off last time, so the player's effect
        // settings stay. Turning light graphics on writes false to every effect. The first launch
        // after turning it off writes true.
        if (effects != null) {
            for (key in FactorioConfig.EFFECTS) {
                text = FactorioConfig.setIni(text, "graphics", key, effects.toString())
            }
        }
        // The atlas cache follows fast start on each launch, while compression of that cache is
        // always forced on.
        text = FactorioConfig.setIni(text, "graphics", "cache-sprite-atlas", fast.toString())
        text = FactorioConfig.setIni(text, "graphics", "compress-sprite-atlas-cache", "true")
        // Low VRAM is turned on once; the player may turn it off afterwards.
        if (!lowVramApplied) {
            // Written only until lowVramApplied is stored, which happens on every launch below, so
            // only the first launch forces it.
            text = FactorioConfig.setIni(text, "graphics", "optimize-for-low-vram", "true")
        }
        // The MobileGlues route always gets an 8192 texture limit and texture streaming turned
        // off, overwriting any hand edit.
        if (mobileGlues) {
            text = FactorioConfig.setIni(text, "graphics", "max-texture-size", "8192")
            text = FactorioConfig.setIni(text, "graphics", "texture-streaming", "false")
        }
        config.parentFile?.mkdirs()
        // The config is written before the process starts, so the game reads this launch's values.
        config.writeText(text)
        // These flags record what this launch wrote; the level, effects and low-VRAM choices above
        // read them on the next launch.
        applied.edit()
            .putBoolean("lightApplied", lightGraphics)
            .putBoolean("uncompressedApplied", uncompressed)
            .putBoolean("lowVramApplied", true).apply()
        val tint = check.env
        // Low sprites puts its own library in front of the driver's GL and EGL.
        val tint2 = if (!compressedSprites) tint else tint + mapOf(
            "ALVERIA_LOW_GL" to (tint["SDL_OPENGL_LIBRARY"] ?: "libGL.so.1"),
            "ALVERIA_LOW_EGL" to (tint["SDL_EGL_LIBRARY"] ?: "libEGL.so.1"),
            "SDL_OPENGL_LIBRARY" to paths.lowSprites.path,
            "SDL_EGL_LIBRARY" to paths.lowSprites.path,
        )
        val console = paths.gameLog
        val preferences = screen.getSharedPreferences(
            "${screen.packageName}_preferences",
            Context.MODE_PRIVATE,
        )
        val dpi = screen.applicationContext.resources.displayMetrics.densityDpi
        // The display scale in percent: the stored one, or a third of the density (at least 115).
        val display = if (preferences.contains("displayScale"))
                preferences.getInt("displayScale", 0)
            else (screen.applicationContext.resources.displayMetrics.densityDpi / 3f)
                .roundToInt().let { if (it < 115) 100 else it }
        // With no stored scale, a 420 dpi screen gives display 140 and factor 420 / 3 / 140 = 1.0.
        // A 330 dpi screen gives 110, which becomes 100, so the factor is 1.1. A stored scale of
        // 200 at 420 dpi gives 0.7. The floor is 0.25.
        val factor = (dpi / 3f / display).coerceAtLeast(0.25f)
        val value = String.format(Locale.ROOT, "%.4f", factor)
        val command = argv
        // SDL's own variables come first, so the driver's entries and the scaling factor replace
        // any SDL entry with the same key.
        val tint3 = Sdl.environment(paths) + tint2 + ("SDL_VIDEO_X11_SCALING_FACTOR" to value)
        val process =
            Program.start(paths, command, console, tint3, Route.of(paths, driver, null).libraryPath(paths, driver))
        // Written at once, so that the next start knows this driver was tried.
        Http.prefs(screen).edit()
            .putString("gameDriver", driver)
            .putBoolean("gameLaunched", true).commit()
        // The memory watcher is started right away and shares its MemoryWatch with the Game record
        // built below.
        val memory = MemoryWatch()
        thread(isDaemon = true, name = "alveria-game-memory") {
            watchMemory(process, memory, paths)
        }
        val current = Game(process, driver, isTest, memory)
        game = current
        lastGame = null
        ScreenLog.add("game started")
        // Only for the real game: any earlier sampler is interrupted and the rates are cleared. A
        // new sampler starts only when sharing results is "on". The outer lock keeps two launches
        // from leaving two samplers.
        if (!isTest) synchronized(GameResults) {
            GameResults.sampler?.interrupt()
            GameResults.sampler = null
            synchronized(GameResults.rates) { GameResults.rates.clear() }
            if (Settings(screen).shareResults == Settings.Consent.ON)
                GameResults.sampler = thread(isDaemon = true, name = "alveria-game-results") {
                    GameResults.sample(paths)
                }
        }
        // state turns RUNNING before the watchers start, so anything they do to the state comes
        // after this.
        setState(State.RUNNING)
        val app = screen.applicationContext
        // Each watcher gets this launch's Game and process, not the game field. A later launch
        // therefore can't redirect them.
        thread(isDaemon = true, name = "alveria-game-exit") { watchExit(app, current, process) }
        thread(isDaemon = true, name = "alveria-game-window") { watchWindow(current, console) }
        thread(isDaemon = true, name = "alveria-game-failure") { watchFailure(current, console) }
        screen.startForegroundService(Intent(screen, GameService::class.java))
    }

    /**
     * Once per game: waits up to 5 s for the game to finish logging its
     * stack trace, then puts the crash's frames on the screen log.
     */
    fun logCrashFrames(game: Game, log: File) {
        // The flag is tested and set under the game's lock, so only the first caller for a game
        // goes on; later calls return at once.
        synchronized(game) {
            if (game.crashLogged) return
            game.crashLogged = true
        }
        // Polls every 250 ms until the done marker shows up, the process exits or 5 s pass. An
        // unreadable log counts as empty.
        val stop = System.currentTimeMillis() + 5_000
        var text = try { log.readText() } catch (_: Throwable) { "" }
        while ("Stack trace logging done" !in text &&
                game.program.process.isAlive &&
                System.currentTimeMillis() < stop) {
            Thread.sleep(250)
            text = try { log.readText() } catch (_: Throwable) { "" }
        }
        // The game's memory map, to place the frames.
        val monocle = try {
            File("/proc/${game.program.pid}/maps").readText()
        } catch (_: Throwable) {
            ""
        }
        val maps = CrashFrames
        // Only the last stack trace in the log is used. Without its start marker nothing is added;
        // without the end marker the trace runs to the end of the text.
        val begin = text.lastIndexOf("Generating symbolized stacktrace")
        if (begin < 0) return
        val end = text.indexOf("Stack trace logging done", begin)
            .let { if (it < 0) text.length else it }
        // Memory-map lines that region doesn't accept are dropped. Each frame is then described
        // against the regions that remain.
        val mine = monocle.lineSequence().mapNotNull(maps::region).toList()
        val onOurCode =
            text.substring(begin, end).lineSequence().mapNotNull { maps.frame(it) }.map { frame ->
                maps.describe(frame, mine)
            }.toList()
        if (onOurCode.isNotEmpty()) {
            ScreenLog.add("Factorio crashed in: ${onOurCode.joinToString(" · ")}")
        }
    }

    /** Sets the state and tells the listeners on the main thread. */
    @JvmName("changeState") // the state property's setter holds the JVM name setState
    fun setState(now: State) {
        state = now
    }

    /** Makes the chosen driver ready to play: downloads it, checks it and may speed-test a rival. */
    fun setUpDriver(
        context: Context, paths: Paths,
        status: Status, failure: (String) -> Unit = { status(it, 0f) },
    ): String {
        // Loops until the chosen driver stays the same across its check and any speed test; each
        // change of choice starts the pass over.
        while (true) {
            val report = { text: String -> status(text, 0f) }
            // Installing, finding and downloading run under the Drivers lock. The check and speed
            // test below run outside it.
            synchronized(Drivers) {
                Elf.installMissing(context)
                val driver = Drivers.chosen(context)
                val allowed = Drivers.downloads(context)
                if (Drivers.find(context, driver) == null) throw IOException(
                    if (allowed) "No driver list yet. Check the connection and try again."
                    else "None of the drivers here can play on this phone, " +
                        "and driver downloads are off: turn them on in Settings for one that can."
                )
                // With downloads off, a pending update is only allowed if a copy is already
                // installed. When a download fails, the installed copy is kept, or the call throws
                // if there is none.
                Drivers.pending(context, driver)?.let { update ->
                    val installed = DriverImport.downloaded(Paths(context), driver) != null
                    // With downloads off, an installed driver is played as it is.
                    if (!allowed) {
                        if (!installed) throw IOException(
                            "${update.name} isn't downloaded, and driver downloads are off: turn them on in Settings.")
                    }
                    else try {
                        Drivers.download(context, update) { report("${update.name}: $it") }
                    } catch (e: IOException) {
                        // The installed one remains.
                        if (!installed) throw IOException(
                            "${update.name} didn't download: ${e.message}. " +
                                "Check the connection and try again.", e)
                        Log.w("AlveRia",
                            "Keeping the installed ${update.name}: the newer one didn't download", e)
                    }
                }
            }
            val chosen = Drivers.chosen(context)
            val env = gameEnvironment(context, paths, chosen)
            fun name(id: String) = Drivers.find(context, id)?.name ?: id
            val route = Route.of(paths, chosen, null)
            // A fresh check runs only when none is stored and the route needs one: MobileGlues
            // always, or a checked route without ZINK_HIDE_EXTENSIONS.
            if (DriverCheck.current(context, chosen) == null &&
                    (route == Route.MOBILEGLUES ||
                    (route.checked && "ZINK_HIDE_EXTENSIONS" !in env))) {
                val fresh = checkNow(context, paths, chosen, env, status)
                val now = Drivers.chosen(context)
                // The check can change the chosen driver. A failed check goes to the failure
                // callback, and either way the loop starts over with the new choice.
                if (now != chosen) {
                    Log.i("AlveRia", if (DriverCheck.passed(fresh))
                        "${name(chosen)} passed, but ${name(now)} comes first now: ${DriverCheck.summary(fresh)}"
                        else "${name(chosen)} can't play here: ${DriverCheck.summary(fresh)}")
                    if (!DriverCheck.passed(fresh)) failure("${name(chosen)} failed its check on this phone.")
                    continue
                }
            }
            // Unless a driver was picked by hand, a rival may be speed-tested against the chosen one.
            var candidate: String? = null
            // The speed test is skipped whenever the "driver" preference holds a hand-picked id.
            if (Settings.prefs(context).getString("driver", null) == null) {
                val (first, second) = Drivers.line(context)
                val bad = listOf(Outcome.DIDNT_START, Outcome.FAILED)
                val failed = { id: String -> Drivers.outcome(context, id) in bad }
                // Vulkan 1.1
                val vulkan = context.packageManager
                    .hasSystemFeature("android.hardware.vulkan.version", 4198400)
                val gpu = Gpu.name
                val rival = Drivers.rival(
                    first, vulkan, second,
                    gpu != null && gpu.contains("Mali", ignoreCase = true), failed,
                )
                if (rival != null) {
                    val pair = listOf(rival, second.first())
                    // The pair is tested only if the current choice is one of the two and neither
                    // has a bad outcome. The candidate is the first one whose stored check has no
                    // "speed" entry.
                    if (Drivers.chosen(context) in pair && pair.none(failed)) {
                        candidate = pair.firstOrNull { DriverCheck.current(context, it)?.has("speed") != true }
                    }
                }
            }
            // With no candidate, or once both have speed results, the current choice is final.
            if (candidate == null) return chosen
            checkNow(context, paths, candidate, gameEnvironment(context, paths, candidate), status)
            val winner = Drivers.chosen(context)
            // The speed check may change the choice. If it stays the same, it is returned;
            // otherwise the loop runs again for the winner.
            if (winner == chosen) return chosen
            Log.i("AlveRia", "${name(winner)} drew the speed test faster: chosen")
        }
    }

    /** The servers for the game's sound and input. */
    fun startBridges(context: Context, paths: Paths) {
        // Audio lines go to forward and input lines to forwardInput. Input uses the application
        // context, which outlives the calling screen.
        Sdl.serve(paths.audioSocket) { forward(it) }
        val here = context.applicationContext
        Sdl.serve(Paths(here).inputSocket) { line -> forwardInput(here, line) }
    }

    /** Starts the X server and waits up to 30 s for its socket. */
    fun startXServer(context: Context, paths: Paths) {
        val socket = paths.xSocket
        val logFile = paths.x11Log
        // Stale sockets and the lock are removed first, so the socket only shows up again once
        // this server has made it.
        socket.delete()
        paths.xLock.delete()
        paths.screenSocket.delete()
        val command = paths.xServer.path
        val configuration = ProcessBuilder(command, ":0", "-ac")
        configuration.environment().apply {
            // The X server starts without the app's LD_PRELOAD. Of the driver overrides, only keys
            // starting with TERMUX_X11_ are passed on.
            remove("LD_PRELOAD")
            put("TMPDIR", paths.tmp.path)
            put("XKB_CONFIG_ROOT", paths.xkb.path)
            put("XLORIE_LIB", paths.xlorie.path)
            put("LORIE_SOCKET", paths.screenSocket.path)
            // Only the driver's overrides meant for the X server.
            Drivers.overrides(context, Drivers.chosen(context)).forEach {
                (k, v) -> if (k.startsWith("TERMUX_X11_")) put(k, v)
            }
            if (Settings(context).detailedLogs) {
                put("ALVERIA_DETAILED_LOGS", "1")
                put("MESA_DEBUG", "1")
            }
            // The "x11" overrides are put last, so they replace any variable set above.
            putAll(context.read("x11"))
        }
        val logOutput = configuration.redirectErrorStream(true)
        val started = logOutput.start()
        xServer = started
        // stderr is merged into stdout, and one daemon thread copies the output to the X11 log.
        thread(isDaemon = true, name = "alveria-x11-log") { logX11(logFile, started) }
        val deadline = System.currentTimeMillis() + 30_000
        // Polls every 50 ms. An exit throws IOException with the exit status; 30 s without the
        // socket kills the server and throws IllegalStateException.
        while (!socket.exists()) {
            if (!started.isAlive) throw IOException(
                "The X server exited (${Program.Exit(started.exitValue())}); see ${logFile.name}")
            if (System.currentTimeMillis() > deadline) {
                started.destroyForcibly()
                throw IllegalStateException("The X server didn't start in 30 s")
            }
            Thread.sleep(50)
        }
        ScreenLog.add("X server started")
    }

    /** Stops the window manager and the X server. */
    fun stopServers() {
        // Safe to call when nothing runs; both fields are cleared either way.
        wm?.signal(OsConstants.SIGTERM)
        xServer?.destroy()
        wm = null
        xServer = null
    }

    /** Checks a driver without starting the game. */
    @Synchronized
    fun checkDriver(context: Context, driver: String, status: Status): JSONObject {
        // Holds the object lock and refuses while a game runs, and the finally stops the servers
        // the check may have started.
        if (inGame) throw IllegalStateException("Quit the game first.")
        val paths = Paths(context)
        try {
            return checkNow(context, paths, driver, gameEnvironment(context, paths, driver), status)
        } finally {
            stopServers()
        }
    }

    /** Asks the running game to quit; it is dealt with again after 10 s. */
    @Synchronized
    fun quit() {
        val task = game ?: return
        val program = task.program
        if (state == State.QUITTING || !program.process.isAlive) return
        // SIGCONT comes before SIGTERM so that a stopped game resumes and can act on the terminate
        // signal.
        program.signal(OsConstants.SIGCONT)
        program.signal(OsConstants.SIGTERM)
        setState(State.QUITTING)
        // killLater gets the program captured now, so it deals with this game even if another has
        // started by then.
        mainHandler.postDelayed({ killLater(program) }, 10_000)
    }

    /** Sets up the chosen driver, then stops the servers the set-up started. */
    @Synchronized
    fun setUpDriver(context: Context, status: Status) {
        if (inGame) throw IllegalStateException("Quit the game first.")
        val paths = Paths(context)
        var step: String? = null
        try {
            // step holds the latest status text and is read by around. The failure callback throws
            // IOException, which ends set-up at the first failed check.
            context.around({ step }, {
                setUpDriver(context, paths, { text, progress ->
                    step = text
                    status(text, progress)
                }) { throw IOException(it) }
            })
        } finally {
            stopServers()
        }
    }

    /** Waits for the game to exit, then records how it ended. */
    fun watchExit(context: Context, game: Game, process: Program) {
        SessionTasks(context, game, process, 0).invoke()
    }

    /** Logs the game's and the phone's memory while the game runs. */
    fun watchMemory(program: Program, memory: MemoryWatch, paths: Paths) {
        SessionTasks(program, memory, paths).invoke()
    }

    /** Follows the game log for a lost GPU, a crash or a quit that never exits. */
    fun watchFailure(game: Game, log: File) = GameLogMonitor(game, log, 0).invoke()

    /** Waits up to a minute for the game to open its window. */
    fun watchWindow(game: Game, log: File) = GameLogMonitor(game, log, 1).invoke()

    /** At the app's start: sends kept results, then explains how the last run ended. */
    fun sessionStarted(context: Context) {
        SessionRecovery(context, 0).invoke()
    }

    /** Plays the game's sound from one audio client. */
    fun forward(socket: LocalSocket) {
        LauncherConverter(10).invoke(socket)
    }

    /** Serves one input client: the pad goes out, text input and rumble come back. */
    fun forwardInput(context: Context, socket: LocalSocket) {
        StageCallbacks(context, 2).invoke(socket)
    }

    /** Copies the X server's output into its log until the server ends. */
    fun logX11(file: File, process: Process) {
        file.parentFile?.mkdirs()
        try {
            process.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
        } catch (e: IOException) {
            Log.w("AlveRia", "X server log ended", e)
        }
    }

    /** Kills [program] if it is still alive after the quit asked it to end. */
    fun killLater(program: Program) {
        if (!program.process.isAlive) return
        ScreenLog.add("Factorio hadn't exited 10 s after quitting: game stopped")
        program.kill()
    }

    /** Keeps the foreground service up while the game screen shows a running game. */
    fun keepAlive(activity: Activity) {
        if (inGame) activity.startForegroundService(Intent(activity, GameService::class.java))
    }
}
