/*
 * Builds and posts a results report for a finished game, but only when the player has agreed to
 * share results. finish stops the shared sampler and drops any kept result, then checks consent
 * and picks the logs. A daemon thread then runs collect to gather a Played record from settings,
 * driver records and the game log, and passes it to send. send turns that record into readable
 * text and a JSON record and posts both through Reports. keep saves the frame rates and input use
 * so far under "keptResult", and finish removes it.
 */
package app.alveria.core.logs

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.content.edit
import app.alveria.DisplayScales
import app.alveria.core.controller.Input
import app.alveria.core.controller.InputUse
import app.alveria.core.drivers.DriverCheck
import app.alveria.core.drivers.DriverRecords
import app.alveria.core.drivers.Drivers
import app.alveria.core.drivers.Gpu
import app.alveria.core.drivers.SpeedTest
import app.alveria.core.game.FrameCounter
import app.alveria.core.game.GameService
import app.alveria.core.system.Http
import app.alveria.core.system.Paths
import app.alveria.core.system.Settings
import app.alveria.core.system.jsonOrNull
import app.alveria.core.system.objects
import app.alveria.core.system.readOrEmpty
import app.alveria.core.system.strings
import org.json.JSONArray
import org.json.JSONObject
import kotlin.concurrent.thread
import kotlin.math.roundToInt

// Game results: sent only when the player agreed to share results.
// collect and send run on a worker thread; a failure there is only logged.
object GameResults {
    /** How a game ended, as the results report words it. */
    enum class Outcome(val words: String) {
        PLAYED("played"),
        STOPPED("stopped"),
        DIDNT_START("didn't start"),
        FAILED("failed"),
        QUIT_LOADING("quit while loading"),
        NO_MAP("no map loaded"),
        APP_CLOSED("app closed");

        companion object {
            @JvmStatic
            fun of (outcome: Drivers.Outcome): GameResults.Outcome = when (outcome.ordinal) {
                0 -> GameResults.Outcome.PLAYED
                1 -> GameResults.Outcome.STOPPED
                2 -> GameResults.Outcome.DIDNT_START
                3 -> GameResults.Outcome.FAILED

                else -> throw NoWhenBranchMatchedException()
            }
        }
    }

    /**
     * The sampling thread. Shared with keep and stopSampler, which touch it under this object's
     * lock.
     */
    var sampler: Thread? = null

    /** The frame rates sampled in this game; readers copy it under the list's own lock. */
    val rates = ArrayList<Float>()

    // Log lines that show a map has loaded.
    val MAP_LOADED = listOf("Loading script.dat", "Checksum for script __level__")

    // Samples the frame rate every five seconds until the thread is interrupted.
    fun sample(paths: Paths) {
        GameResultsTask(paths, 0).invoke()
    }

    // The Factorio version and build, read from the game's log.
    val FACTORIO =
        Regex("""Factorio (\d+\.\d+\.\d+ \(build \d+, [^)]*\))""")

    // Gathers what a results report needs: the outcome, the drivers tried,
    // the setup, the controls and the layout in use.
    fun collect(
        context: Context,
        path: String,
        outcome: Outcome,
        ending: String?,
        rates: List<Float>,
        log: String,
        used: JSONObject?,
    ): Played {
        val prefs = Settings.prefs(context)
        val driver = Drivers.find(context, path)
        // A missing or unreadable "resultControls" becomes an empty object. Then no Input entry
        // matches, and the optString fields come out as empty strings.
        val shown = prefs.getString("resultControls", null)?.jsonOrNull() ?: JSONObject()
        val controls = PlayedControls(
            Input.entries.find { it.name == shown.optString("input") },
            shown.optString("mode"),
            shown.optString("touch"),
            shown.optJSONArray("connected") ?: JSONArray(),
        )
        // The arguments are positional in Played's order. The Factorio field takes the first
        // FACTORIO match in the log; "Factorio 1.2.3 (build 45, x)" gives "1.2.3 (build 45, x)",
        // and no match gives "".
        return Played(
            // A game that drew no frames is reported as NO_MAP.
            if (outcome == Outcome.PLAYED && rates.isEmpty()) Outcome.NO_MAP else outcome,
            ending,
            driver?.name ?: path,
            driver?.let { Drivers.version(context, it) } ?: "",
            prefs.getString("resultDriverWhy", null)?.jsonOrNull()?.let {
                // The kept driver choice is used only when its file equals the path being
                // reported, so a choice kept for another driver is dropped.
                FrameCounter(
                    it.optString("driver"),
                    it.optBoolean("byPlayer"),
                    it.optString("words"),
                )
            }?.takeIf { it.file == path },
            Drivers.all(context).mapNotNull { d ->
                val kept = DriverCheck.kept(context, d.id)
                // With no kept check, brief is null and speed is empty.
                val brief = kept?.brief
                val speed = kept?.speed ?: emptyList()
                // Only drivers with a check, a speed test or a last game are listed.
                val lastGame = DriverRecords(context).outcome(d.id)?.let { Outcome.of(it).words }
                if (brief == null && speed.isEmpty() && lastGame == null) null
                else TriedDriver(
                    d.name,
                    Drivers.version(context, d),
                    brief,
                    speed,
                    lastGame,
                )
            },
            Gpu.name ?: "GPU unknown",
            FACTORIO.find(log)?.groupValues?.get(1) ?: "",
            prefs.getString("resultSetup", null)?.jsonOrNull()
                ?.let {
                    // Missing numbers read as 0 or false. An unknown sprites id falls back to
                    // HIGH. With no kept "resultSetup" or an unreadable one, setupNow supplies the
                    // current settings.
                    Setup(
                        it.optString("resolution"),
                        it.optInt("frameRate"),
                        Settings.SpriteQuality.entries
                            .find { q -> q.id == it.optString("sprites") }
                            ?: Settings.SpriteQuality.HIGH,
                        it.optBoolean("lightGraphics"),
                        it.optBoolean("keepCoresAwake"),
                    )
                } ?: setupNow(context),
            rates,
            controls,
            // The kept controller snapshot for the input that was in use.
            controls.input?.let {
                // The when covers every Input. The pad and keys layouts each read their own
                // snapshot key from the "controller" preferences, and the keyboard has none.
                when (it) {
                    Input.PAD -> context.getSharedPreferences("controller", 0)
                        .getString("snapshot-pad", null)?.jsonOrNull()
                    Input.KEYS -> context.getSharedPreferences("controller", 0)
                        .getString("snapshot-keys", null)?.jsonOrNull()
                    Input.KEYBOARD -> null
                }
            },
            used,
        )
    }

    // Collects and sends a kept result, with no log summary.
    fun send(
        context: Context,
        path: String,
        outcome: Outcome,
        ending: String?,
        rates: List<Float>,
        log: String,
        used: JSONObject?,
    ) = send(context, collect(context, path, outcome, ending, rates, log, used), null)

    // Builds the readable text and the JSON record and posts them.
    fun send(context: Context, played: Played, summary: String?) {
        val p = played
        val driver = p.driver
        // The prefs Reports.installation keeps its ids in.
        val prefs = Http.prefs(context)
        // An installation id kept under the old key moves to "resultsId" unless one is there already.
        prefs.getString("reportInstallation", null)?.let {
            if (prefs.contains("resultsId")) null else it
        }?.also {
            prefs.edit { putString("resultsId", it); remove("reportInstallation") }
        }
        // This runs after the move above, so the key it is given already holds any id kept under
        // the old key.
        val installation = Reports.installation(context, "resultsId")
        val connected = p.controls.connected
        val touch = p.controls.touch
        val labels = p.controls.mode
        // The text is built as summary lines, then one line per tried driver, then the layout
        // lines, joined with newlines. Null entries are dropped by listOfNotNull.
        val text = (listOfNotNull(
            p.ending,
            if (p.sorted.isNotEmpty()) "FPS ${p.fps} (lowest tenth ${p.fpsLow}) over ${p.minutesDrawn} minutes drawn" else null,
            p.choice?.let {
                // full set means the player chose the driver; otherwise the line carries the app's
                // reason from map.
                if (it.full) "Driver: the player's pick" else "Driver: the app's pick, ${it.map}"
            },
            labels.takeIf { it.isNotEmpty() }
                ?.let { "Controls: $it, touch $touch" },
            connected.takeIf { it.length() > 0 }?.let {
                "Connected: " + it.objects().joinToString(" · ") { d ->
                    d.optString("name").ifEmpty { "device" }
                }
            },
            p.used?.let { u ->
                val did = buildList {
                    // Only keys with a positive count are listed, and each camel-case key is split
                    // into lower-case words. For example, a count of 3 under "keyPress" becomes
                    // "key press 3".
                    InputUse.With.entries.forEach { w ->
                        val n = u.optInt(w.key).takeIf { it > 0 }
                        if (n != null) add(
                            w.key.replace(Regex("([A-Z])")) { " " + it.value.lowercase() } + " " + n,
                        )
                    }
                }
                // Device names follow the counts as "with X". With no counts and devices ["Pad"],
                // the line is "Played with: nothing · with Pad".
                val devices = u.optJSONArray("devices")?.strings() ?: emptyList()
                "Played with: " + (did.ifEmpty { listOf("nothing") } + devices.map { "with $it" })
                    .joinToString(" · ")
            },
        ) + p.drivers.map {
            "${it.name}: " + listOfNotNull(
                it.check ?: "not checked",
                it.speed.takeIf { s -> s.isNotEmpty() }?.let { s ->
                    "speed test ${SpeedTest.summary(s)}"
                },
                it.lastGame?.let { o -> "last game $o" },
            ).joinToString(" · ")
        } + (p.layout?.let { what ->
            // A layout without sets is one unnamed set.
            val named = what.optJSONObject("sets").let {
                // Without "sets", the name is null, so no "Set" header line is written and the
                // whole layout is read as the set.
                if (it == null) listOf(null to what)
                else it.keys().asSequence().map { key -> key to it.getJSONObject(key) }.toList()
            }
            val gestures = what.optJSONObject("gestures")
                ?.let { g -> "Gestures: " + g.keys().asSequence().joinToString(" · ") { n -> "$n ${g.optBoolean(n)}" } }
            val px = what.optJSONArray("screen")
            // An opacity of 0.75 prints as 75%. A missing opacity defaults to 1.0 and prints as
            // 100%.
            val opacity = (what.optDouble("opacity", 1.0) * 100).roundToInt()
            val hidden = if (what.optBoolean("hidden")) ", hidden" else ""
            listOf("Layout on ${px?.optInt(0)}x${px?.optInt(1)} px, opacity $opacity%$hidden (x, y of the frame, size of its height; middle and size in px):") +
                named.flatMap { (setName, set) ->
                val removed = set.optJSONArray("removed")?.strings() ?: emptyList()
                // The set's title is used when present, and otherwise its key.
                listOfNotNull(setName?.let { "Set ${set.optString("title", it)}:" }) +
                    (set.optJSONArray("controls") ?: JSONArray()).objects().map {
                    // A control with a px box prints as "x,y wxh px". Without one, it prints the
                    // drawer it sits in.
                    val place = it.optJSONArray("px")
                        ?.let { box -> " · ${box.optInt(0)},${box.optInt(1)} ${box.optInt(2)}x${box.optInt(3)} px" }
                        ?: " · in ${it.optString("drawer")}"
                    // Each non-empty attribute is appended as ", sends …", ", brings …", ",
                    // latched" or ", long press N ms".
                    val doing = listOfNotNull(
                        it.optString("sends").takeIf { s -> s.isNotEmpty() }?.let { s -> "sends $s" },
                        it.optString("shows").takeIf { s -> s.isNotEmpty() }?.let { s -> "brings $s" },
                        if (it.optBoolean("latch")) "latched" else null,
                        it.optInt("longPressMs").takeIf { ms -> ms > 0 }?.let { ms -> "long press $ms ms" },
                    )
                    // The default width of 1.0 adds nothing, while 1.5 adds ", 1.5 keys wide".
                    val units = it.optDouble("units", 1.0)
                    val wide = if (units == 1.0) "" else ", $units keys wide"
                    "  ${it.optString("id")}: ${it.optDouble("x")}, ${it.optDouble("y")}, size ${it.optDouble("size")}$wide$place" +
                        doing.joinToString("") { line -> ", $line" }
                    } +
                    listOfNotNull(removed
                        .takeIf { r -> r.isNotEmpty() }?.let { r -> "  removed: " + r.joinToString(", ") })
            } + listOfNotNull(gestures)
        } ?: emptyList())).joinToString("\n")
        // The title is "driver (outcome words): gpu", followed by the text, two empty fields, the
        // JSON record and the optional log summary.
        Reports.post(
            context,
            "RESULTS_KEY_ID:RESULTS_KEY_SECRET",
            installation,
            "$driver (${p.outcome.words}): ${p.gpu}",
            text,
            "", "",
            JSONObject()
                .put("outcome", p.outcome.words)
                .put("ending", p.ending ?: "")
                .put("driver", driver)
                .put("driverVersion", p.driverVersion)
                .put("chosenBy", p.choice?.let { if (it.full) "player" else "app" } ?: "")
                .put("chosenWhy", p.choice?.map ?: "")
                .put("drivers", JSONArray(p.drivers.map { d ->
                    val speed = d.speed
                    // speedMs takes the time of the speed entry with the most pixels, or JSON null
                    // when there was no speed test.
                    JSONObject().put("name", d.name).put("version", d.version)
                        .put("check", d.check ?: "")
                        .put("speed", SpeedTest.toJson(speed))
                        .put("speedMs", speed.maxByOrNull { it.pixels }?.ms ?: JSONObject.NULL)
                        .put("lastGame", d.lastGame ?: "")
                }))
                .put("gpu", p.gpu)
                .put("factorio", p.factorio)
                .put("resolution", p.setup.resolution)
                .put("frameRate", p.setup.frameRate)
                .put("sprites", p.setup.sprites.id)
                .put("graphics", if (p.setup.lightGraphics) "light" else "full")
                .put("fastCpu", p.setup.keepCoresAwake)
                .put("fps", p.fps)
                .put("fpsLow", p.fpsLow)
                .put("minutesDrawn", p.minutesDrawn)
                .put("android", Build.VERSION.RELEASE)
                .put("controls", labels)
                .put("touch", touch)
                .put("layout", p.layout ?: JSONObject.NULL)
                .put("connected", connected)
                .put("used", p.used ?: JSONObject.NULL),
            summary,
        )
    }

    // The current setup, used when none was kept for the game.
    fun setupNow(context: Context): Setup {
        // The resolution is the game size at the current resolution scale, written as "WxH".
        val g = Settings(context)
        val screen = DisplayScales(context)
        val size = screen.gameSize(screen.resolutionScale)
        return Setup("${size.first}x${size.second}", g.frameRate, g.spriteQuality,
            g.lightGraphics, g.keepCoresAwake)
    }

    // Stops sampling, drops the kept result and, with consent, sends the
    // results from a worker thread.
    fun finish(
        context: Context,
        paths: Paths,
        path: String,
        outcome: Outcome,
        ending: String?,
    ) {
        val log = paths.gameLog
        // stopSampler interrupts sampling and clears the field. The rates are copied under the
        // list's lock, the same lock keep uses.
        stopSampler()
        val rates = synchronized(GameResults.rates) { GameResults.rates.toList() }
        // The kept result is removed before the consent check, so it is dropped even when nothing
        // is sent.
        Settings.prefs(context).edit { remove("keptResult") }
        // The sampler has already stopped at this point, so it stops whether or not consent is on.
        if (Settings(context).shareResults != Settings.Consent.ON) return
        val log1k = log.readOrEmpty()
        // A game that ended any other way than played carries the logs.
        val summary = if (outcome == Outcome.PLAYED || outcome == Outcome.NO_MAP) null
            else listOf(paths.screenLog, log, paths.driverCheckLog)
                .joinToString("\n") {
                    // Each log keeps only its last 8000 characters. Characters outside printable
                    // ASCII and whitespace are removed. Without the s flag the match stops at
                    // the line end, so only the rest of each line from ".mods-archive/" becomes
                    // a placeholder.
                    it.readOrEmpty().takeLast(8000)
                        .replace(Regex("[^\\x20-\\x7E\\s]"), "")
                        .replace(Regex("(?i)\\.mods-archive/.*"), ".mods-archive/<line omitted>")
                }
        // The application context is handed to the thread so it does not hold the calling activity
        // or service.
        val ctx = context.applicationContext
        thread(isDaemon = true, name = "alveria-game-results-send") {
            // An APP_CLOSED outcome sends no input use. Otherwise the snapshot is taken on this
            // thread just before collecting.
            val used = if (outcome == Outcome.APP_CLOSED) null else InputUse.snapshot()
            // Any Throwable from collect or send is logged and not rethrown. The daemon thread
            // does not keep the process alive.
            try {
                send(ctx, collect(ctx, path, outcome, ending, rates, log1k, used), summary)
            } catch (e: Throwable) {
                Log.w("AlveRia", "Game results not sent", e)
            }
        }
    }

    // Keeps the frame rates and the controls used so far for this driver.
    fun keep(service: GameService, path: String) {
        // Nothing is kept without consent.
        if (Settings(service).shareResults != Settings.Consent.ON) return
        // Locks this object and then the rates list, matching stopSampler's object lock.
        val rates = synchronized(this) { synchronized(GameResults.rates) { GameResults.rates.toList() } }
        val used = InputUse.snapshot()
        // commit = true writes synchronously, so the record is on disk when keep returns.
        Settings.prefs(service).edit(commit = true) {
            putString("keptResult", JSONObject().put("driver", path)
                .put("drawn", JSONArray(rates.map { it.toDouble() }))
                .put("used", used)
                .toString())
        }
    }

    // Stops the running sampler, if any, and hands it back.
    @Synchronized
    fun stopSampler(): Thread? {
        // Reading and clearing run under the object lock, so only one caller gets the sampler. A
        // second call returns null.
        val finished = sampler
        finished?.interrupt()
        sampler = null
        return finished
    }
}
