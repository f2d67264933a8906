/*
 * Builds the list of drivers a game can use, settles which one is in use, and turns a driver's
 * stored settings and options into the environment and texture handling a game runs with. all
 * merges the phone's driver, the entries from listed, and imported folders. find, fits and
 * playerChoice narrow that list to validate the stored choice. Choices and outcomes are written
 * through DriverRecords. record and choose compare cpu() before and after each write, so Elf.set
 * runs only when the CPU driver is entered or left.
 */
package app.alveria.core.drivers

import android.content.Context
import androidx.core.content.edit
import app.alveria.core.system.Paths
import app.alveria.core.system.Settings
import app.alveria.core.game.Session
import app.alveria.core.system.sha256
import app.alveria.ui.kit.Factorio
import app.alveria.ui.kit.downloadEntry
import java.io.IOException
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

/**
 * Drivers: what counts as one ([Driver]), which one is chosen, how a game's
 * GL environment is built, and whether a driver fits the phone. The catalog
 * ([Catalog]) and its fetching ([DriverImport]) stay with their resources.
 */
object Drivers {
    /** Where a driver comes from. */
    enum class Origin { APP, CATALOG, IMPORTED }

    /** How the last game on a driver went, counted only on the current runtime. */
    enum class Outcome { RAN, STOPPED, DIDNT_START, FAILED }

    /** Who handles the game's compressed textures: nobody (kept uncompressed), the CPU or the GPU. */
    enum class Compression { NONE, CPU, GPU }

    /** One KEY=VALUE token of a driver's option string. */
    val OPTION = Regex("([A-Za-z_][A-Za-z0-9_]*)=(\\S*)")

    /**
     * One driver a game can run on: its id, its name, where it comes from, a
     * description, the GPUs it is aimed at, its catalog entry when it has
     * one, and the file an imported driver came from.
     */
    class Driver internal constructor(
        val id: String,
        val name: String,
        val origin: Origin,
        val about: String = "",
        /** Who this one is aimed at, when the fit matters. */
        val forGpus: String = "",
        val entry: Catalog.Entry? = null,
        val file: String = ""
    )

    /**
     * Every driver: the phone's own, the listed catalog drivers (test builds
     * only when the settings allow them), then imported drivers without a
     * catalog entry.
     */
    fun all(context: Context): List<Driver> {
        // When true, test builds pass the catalog filter below. Otherwise any entry marked testing
        // is dropped.
        val rejected = Settings(context).testDrivers
        val phone = listOf(Driver("phone", "Phone's Vulkan", Origin.APP,
            "Zink on the Vulkan driver your phone already has, loaded through libhybris. The way in for Mali, PowerVR and Xclipse.",
            "Any GPU"))
        val catalog = listed(context)
            .filter { rejected || !it.testing }
            .map { it.fromCatalog() }
        return phone + catalog +
            DriverImport.kept(Paths(context))
                .mapNotNull { kept ->
                    val record = kept.info
                    // Kept folders whose record has a "catalog" field are skipped here, so only
                    // drivers with no catalog link are added as imported.
                    if (record.has("catalog")) return@mapNotNull null
                    // The folder name serves as the id. The file falls back to the text after " ·
                    // " in "detail" when "file" is empty.
                    Driver(
                        kept.folder.name,
                        record.getString("name"),
                        Origin.IMPORTED,
                        file = record.optString("file")
                            .ifEmpty { record.optString("detail").substringAfter(" · ") }
                    )
                }
    }

    /**
     * True only for the ON consent value; any other value counts as no downloads.
     */
    fun downloads(context: Context): Boolean =
        Settings(context).driverDownloads == Settings.Consent.ON

    /** Turns driver downloads on or off. */
    fun setDownloads(context: Context, on: Boolean) {
        Settings(context).driverDownloads = if (on) Settings.Consent.ON else Settings.Consent.OFF
    }

    /**
     * Fetches the catalog when downloads are on. If that moves the choice on or off the CPU,
     * [Elf.set] follows.
     */
    fun refresh(context: Context) {
        val wasCpu = cpu(context)
        if (downloads(context)) Catalog.refresh(context)
        val nowCpu = cpu(context)
        if (nowCpu != wasCpu) Elf.set(context, nowCpu, false)
    }

    /**
     * Downloads a catalog driver and keeps it, refusing a file whose sha256 isn't the one the
     * catalog gives. Blocking.
     */
    fun download(context: Context, entry: Catalog.Entry, onProgress: (Int) -> Unit) =
        DriverImport.installFrom(context, entry) { file ->
            downloadEntry(entry, onProgress)(file)
            if (file.sha256() != entry.sha256) throw IOException("${entry.name} came down damaged: its sha256 doesn't match")
        }

    /** Checks a driver now, starting what the check needs. Blocking. */
    fun check(context: Context, id: String, status: (String, Float) -> Unit = { _, _ -> }): CheckRecord =
        DriverCheck.record(Session.checkDriver(context, id, status))

    /** The driver this phone would run with when the player picks none. */
    fun recommended(context: Context): String = Elf.recommendation(context).pick

    /** Sets sprite quality, light graphics and display scale for the chosen driver: [Elf.set]. */
    fun setGraphicsDefaults(context: Context, cpu: Boolean, skipScale: Boolean) = Elf.set(context, cpu, skipScale)

    /** The sprite quality a driver gets by default: [Elf.sprites]. */
    fun defaultSprites(context: Context, driver: String, cpu: Boolean): Settings.SpriteQuality =
        Elf.sprites(context, driver, cpu)

    /** The usable drivers made for this GPU, and the OpenGL ES ones: [Elf.line]. */
    fun line(context: Context): Pair<List<String>, List<String>> = Elf.line(context)

    /** The outcome recorded for a driver on the current runtime. */
    fun outcome(context: Context, id: String): Outcome? = DriverRecords(context).outcome(id)

    /**
     * The driver to time against the first OpenGL ES driver, when that one is not itself made for
     * this GPU: the first usable driver that is not an OpenGL ES one and has no bad outcome. It
     * only counts when it is the phone's own driver or the GPU is a Mali.
     */
    fun rival(
        fits: List<String>, vulkan: Boolean, opengl: List<String>, mali: Boolean, failed: (String) -> Boolean,
    ): String? {
        val tested = opengl.firstOrNull() ?: return null
        if (tested in fits) return null
        val found = (fits + listOfNotNull(if (vulkan) "phone" else null))
            .firstOrNull { it !in opengl && !failed(it) }
        return found?.takeIf { it == "phone" || mali }
    }

    /**
     * Passes a driver over from now on: it is recorded as not started, which the recommendation
     * skips, and stops being the player's choice.
     */
    fun skip(context: Context, id: String) {
        if (playerChoice(context) == id) choose(context, null)
        record(context, Outcome.DIDNT_START, id)
    }

    /** The driver with this id, or null. */
    fun find(context: Context, id: String): Driver? = all(context).find { it.id == id }

    /**
     * Whether a driver fits this phone: non-catalog drivers and drivers whose
     * route takes any GPU always do; a catalog driver otherwise needs its
     * listing to admit this GPU and Android version, or to be worth trying
     * here ([toTry]).
     */
    fun fits(driver: Driver): Boolean {
        // Only catalog drivers are checked; the phone's own and imported drivers always fit.
        if (driver.origin != Origin.CATALOG) return true
        val entry = driver.entry
        // The checks run in order and stop at the first true one. A null entry skips the listing
        // check, but the route may still accept any GPU.
        return Route.of(driver.id, entry).anyGpu
            || (entry != null
                && Catalog.fits(entry.gpus, entry.androidMin, Gpu.name, Catalog.android))
            || toTry(driver)
    }

    internal fun Catalog.Entry.fromCatalog() = Driver(id, name, Origin.CATALOG, about, forGpus,
        entry = this)

    /**
     * The catalog drivers, then the kept and bundled drivers the catalog
     * does not list, each id counted once.
     */
    internal fun listed(context: Context): List<Catalog.Entry> {
        // Catalog drivers come first and win on a shared id. For example, shown [a, b], kept [b,
        // c] and bundled [c, d] give a, b, c, d.
        val shown = Catalog.get(context).drivers
        val kept = DriverImport.kept(Paths(context))
            .mapNotNull { it.entry }
        val offered = kept + DriverImport.bundled(context)
        return shown + offered.filterNot { e -> shown.any { it.id == e.id } }.distinctBy { it.id }
    }

    /** A driver's name, or its id when it is no longer known. */
    fun name(context: Context, id: String): String = find(context, id)?.name ?: id

    /**
     * The catalog entry for a driver when what is downloaded is not that
     * entry (or nothing is), else null.
     */
    fun pending(context: Context, id: String): Catalog.Entry? =
        Catalog.get(context).find(id)
            ?.takeIf { DriverImport.downloaded(Paths(context), id)?.sha256 != it.sha256 }

    /** Whether a driver is worth trying here: its own listed GPUs exclude
     *  this phone while its GPU family includes it. */
    fun toTry(driver: Driver): Boolean {
        // Without a catalog entry there is nothing to compare, so the driver is never one to try.
        val entry = driver.entry ?: return false
        return !Catalog.fits(entry.gpus, entry.androidMin, Gpu.name, Catalog.android) &&
            Catalog.fits(entry.familyGpus, entry.androidMin, Gpu.name, Catalog.android)
    }

    // --- how a game runs -----------------------------------------------------

    /**
     * The environment a driver runs with: its switched-on settings'
     * variables, then its own KEY=VALUE options, then the app's "game"
     * settings. The later layer wins on the same key.
     */
    fun overrides(context: Context, driver: String): Map<String, String> {
        // Each layer is merged with Map plus, where the right side wins. For example, a
        // switched-on setting giving A=1, options "A=2 B=3" and game settings B=4 produce A=2,
        // B=4.
        val state = DriverRecords(context)
        // When no download is recorded for the driver there are no settings, so only options and
        // game settings remain.
        val chosen = DriverImport.downloaded(Paths(context), driver)?.settings.orEmpty()
        val on = state.settings(driver)
        val picked = chosen
            .filter { it.id in on }
            .fold(emptyMap<String, String>()) { env, s -> env + s.env }
        // Options are split on whitespace, and any token that is not a whole KEY=VALUE match is
        // dropped. "FOO" and "1X=2" vanish, while "A=" keeps an empty value. An empty options
        // string yields nothing.
        val typed = Regex("\\s+").split(state.options(driver))
            .mapNotNull { OPTION.matchEntire(it) }
            .associate { it.groupValues[1] to it.groupValues[2] }
        return picked + typed + Factorio.read(context, "game")
    }

    /**
     * How a game's compressed textures are handled. On MobileGlues it follows
     * MG_BC_DECODE and whether the GPU takes BC formats; on other routes the
     * GPU does it unless textures is false.
     */
    fun compression(paths: Paths, driver: String, textures: Boolean?, recorded: Map<String, String>)
        : Compression {
        // The MobileGlues route ignores the textures argument entirely.
        if (Route.of(paths, driver, null) == Route.MOBILEGLUES) return when {
            recorded["MG_BC_DECODE"] == "1" -> Compression.NONE
            // A GPU reporting BC formats handles the textures unless MG_BC_DECODE is "astc". That
            // value, or a GPU without BC, leads to CPU.
            Gpu.textureFormats.contains("BC") && recorded["MG_BC_DECODE"] != "astc" ->
                Compression.GPU
            else -> Compression.CPU
        }
        // Null is treated the same as true.
        return when (textures) {
            false -> Compression.CPU
            else -> Compression.GPU
        }
    }

    /** The driver in use: the player's own choice when it still fits, else
     *  the recommended one. */
    fun chosen(context: Context): String =
        playerChoice(context) ?: Elf.recommendation(context).pick

    /** Whether the driver in use is the CPU one. */
    fun cpu(context: Context): Boolean = chosen(context) == "cpu"

    /** The player's own choice, or null when none is recorded or the driver
     *  is no longer known or no longer fits this phone. */
    internal fun playerChoice(context: Context): String? {
        val id = DriverRecords(context).prefs.getString("driver", null) ?: return null
        // An id that is unknown or no longer fits gives null, so chosen falls back to the
        // recommendation.
        return id.takeIf { find(context, it)?.let(::fits) == true }
    }

    /**
     * Records an outcome under this id, on the current runtime. If that moves
     * the choice on or off the CPU, [Elf.set] follows.
     */
    fun record(context: Context, outcome: Outcome, id: String) {
        // Captured before the write, because the write can change what cpu() reports.
        val wasCpu = cpu(context)
        val records = DriverRecords(context)
        records.update("driverGames") { json ->
            val entry = json.optJSONObject(id) ?: JSONObject()
            entry.put("runtime", records.runtime())
            entry.put("outcome", outcome.name)
            json.put(id, entry)
        }
        val nowCpu = cpu(context)
        if (nowCpu != wasCpu) Elf.set(context, nowCpu, false)
    }

    /**
     * A null id clears the player's choice.
     */
    fun choose(context: Context, id: String?) {
        val wasCpu = cpu(context)
        val records = DriverRecords(context)
        // The recommended driver is stored as the lack of a choice, not as
        // a pinned id: a choice records only a deviation.
        val choice = id?.takeIf { it != Elf.recommendation(context).pick }
        // Putting a null string removes the key, so playerChoice then returns null.
        records.prefs.edit { putString("driver", choice) }
        val nowCpu = cpu(context)
        if (nowCpu != wasCpu) Elf.set(context, nowCpu, false)
    }

    /** A driver's version for display: the phone's own driver's version, a
     *  catalog driver's version and date, or an imported driver's file; led
     *  by the route's engine when it has one. */
    fun version(context: Context, driver: Driver): String {
        val listed = driver.entry
        val id = driver.id
        val age = when (driver.origin) {
            Origin.APP -> Gpu.info?.version?.let { raw ->
                Regex("V@(\\d+\\.\\d+)").find(raw)?.let { "Qualcomm ${it.groupValues[1]}" }
                    ?: Regex("\\b(r\\d+p\\d+)").find(raw)?.let { "Arm ${it.groupValues[1]}" }
                    ?: raw.removePrefix("OpenGL ES ").substringAfter(' ').trim()
                        .take(24).ifEmpty { raw }
            } ?: "Android's own"
            Origin.CATALOG -> {
                // The downloaded entry when there is one, else the listed one.
                val driver = DriverImport.downloaded(Paths(context), id)
                    ?: listed
                // Neither a download nor a listing gives an empty string.
                driver?.let {
                    val mesa = it.mesa
                    // Without a version of its own, the Mesa major version stands in.
                    val version = if (it.version.isEmpty() || it.version == mesa)
                        "Mesa " + mesa.substringBefore('.') else it.version
                    val updated = it.updated
                    val today = LocalDate.now()
                    // A parsed date shows day and short month in the current year, or short month
                    // and year otherwise. A string that does not parse as an ISO date is shown as
                    // stored.
                    val age = runCatching {
                        LocalDate.parse(updated).let { date ->
                            date.format(DateTimeFormatter.ofPattern(
                                // Year spelled only when it is not the current one.
                                if (date.year == today.year) "d MMM" else "MMM yyyy",
                                Locale.ENGLISH))
                        }
                    }.getOrElse { updated }
                    // Empty parts and a bare "Mesa " are left out.
                    listOf(version, age).filter { s -> s.isNotEmpty() && s != "Mesa " }
                        .joinToString(" · ")
                }.orEmpty()
            }
            // Imported drivers show only their source file name.
            Origin.IMPORTED -> driver.file
        }
        // The route comes from the listed entry, not the downloaded one used above.
        val r = Route.of(id, listed)
        // The route's engine, when it has one, leads: joined by a space
        // before a number, by a dot otherwise.
        val shown = r.engine?.let { engine ->
            when {
                age.isEmpty() -> engine
                // For example, engine "Zink" with "24.1" gives "Zink 24.1", while "Mesa 24 · …"
                // gives "Zink · Mesa 24 · …". A route with no engine shows the text alone.
                age.first().isDigit() -> "$engine $age"
                else -> "$engine · $age"
            }
        } ?: age
        return shown
    }

}
