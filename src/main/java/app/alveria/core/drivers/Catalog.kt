/*
 * Holds the driver catalog: a list of driver entries and compatibility fixes parsed from signed
 * JSON. get serves an in-memory copy, filling it once from the kept file or an empty catalog.
 * refresh downloads the catalog and its signature and hands them to keepSigned, which verifies,
 * parses, then replaces the kept file. refresh then swaps the cached contents and updates status
 * and fetched. fixesFor filters the fixes by driver id and uses fits to match GPU globs and
 * Android minimums, with compiled globs shared across calls.
 */
package app.alveria.core.drivers

import android.content.Context
import android.os.Build
import android.util.Log

import app.alveria.core.system.Http
import app.alveria.core.system.Paths
import app.alveria.core.system.objects
import app.alveria.core.system.strings

import java.io.File
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.X509EncodedKeySpec
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale

import org.json.JSONObject

/**
 * The driver catalog, verified by signature before the app trusts it. The file kept on disk is
 * always the last one that passed the signature check, so a failed or tampered refresh can never
 * replace a good copy.
 */
object Catalog {
    /**
     * Parsed case-insensitively from an entry's "kind" field; any other value makes that entry's
     * constructor throw. Route.of gives each its route.
     */
    enum class Kind { MESA_VULKAN, MESA_OPENGL, CPU, MOBILEGLUES }

    /** A setting the Settings screen can switch: its label, its description and the launch
     *  variables it sets. */
    class Setting(val id: String, val label: String, val about: String, val env: Map<String, String>)

    /**
     * Locale.ROOT keeps the digits of the status time the same whatever the device locale; HH is
     * the 24-hour clock.
     */
    private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT)

    /** A compatibility fix, signature-verified with the rest: the launch vars the app gets for
     *  a driver where the GPU and Android version match. */
    class Fix(
        val id: String, val name: String, val drivers: List<String>,
        val gpus: List<String>, val androidMin: Int, val env: Map<String, String>,
    )

    /** The parsed catalog: its drivers and its fixes. */
    class Contents(val drivers: List<Entry>, val fixes: List<Fix>, val partial: Boolean) {
        /** The driver entry with this id, or null. */
        fun find(id: String): Entry? = drivers.find { it.id == id }
    }

    /** Built-in settings per driver id, added where the catalog does not define the same id. */
    private val APP_SETTINGS: Map<String, List<Setting>> = mapOf(
        "turnip" to listOf(
            Setting(
                "flip", "Show frames directly",
                "Faster at high resolutions: the screen shows the game's frames itself instead "
                    + "of copying each one. Turn it off if the screen flashes.",
                mapOf("TERMUX_X11_FORCE_FLIP" to "1"),
            ),
        ),
    )

    /** The fixes for one driver whose GPU globs and Android minimum match this device. */
    fun fixesFor(contents: Contents, driver: String, gpu: String?, android: Int): List<Fix> =
        contents.fixes.filter { fit -> driver in fit.drivers && fits(fit.gpus, fit.androidMin, gpu, android) }

    @Volatile
    private var contents: Contents? = null

    /** Compiled GPU globs, built once per glob. */
    private val globs = java.util.concurrent.ConcurrentHashMap<String, Regex>()

    /** A scope fits when the GPU name matches one of the globs and the Android minimum is met;
     *  an empty glob list or an unknown GPU matches nothing. */
    fun fits(gpus: List<String>, androidMin: Int, gpu: String?, android: Int): Boolean {
        // A null GPU or an Android below the minimum fails at once: with androidMin 12 on Android
        // 11 no glob is even tried.
        if (gpu == null || android < androidMin) return false
        // An empty glob list matches nothing, so a fix or scope without GPUs never applies.
        if (gpus.isEmpty()) return false
        // Each '*' becomes ".*" and the literal pieces between stars are escaped. Because matches
        // needs the whole name, "Adreno 7*" matches "Adreno 740" but not "Qualcomm Adreno 740".
        return gpus.any { glob ->
            globs.getOrPut(glob) {
                Regex(glob.split('*').joinToString(".*") { Regex.escape(it) })
            }.matches(gpu)
        }
    }

    /** The newest readable contents the app holds (kept verified on disk or fetched this run).
     *  Empty when nothing has been downloaded yet. */
    fun get(context: Context): Contents {
        // Read once into a local so the null check and the returned value refer to the same
        // snapshot.
        var c = contents
        if (c == null) {
            val paths = Paths(context)
            c = try {
                // A missing file is not an error: it yields an empty catalog without touching the
                // parser.
                if (paths.catalog.exists()) parse(paths.catalog.readText())
                else Contents(emptyList(), emptyList(), partial = false)
            } catch (e: Exception) {
                // An unreadable kept catalog does not stop the app.
                Log.w("AlveRia", "The saved driver catalog is unreadable", e)
                Contents(emptyList(), emptyList(), partial = false)
            }
            // Cached even when empty, so later calls neither re-read nor re-parse the file; only
            // refresh replaces it.
            contents = c
        }
        return c
    }

    /** The Android major version from the release string, or an estimate from the SDK level
     *  when the release string is not a number. */
    val android: Int
        @JvmStatic get() =
            Build.VERSION.RELEASE.substringBefore('.').toIntOrNull() ?: (Build.VERSION.SDK_INT - 20)

    /** A line of the "tested on" memo: who ran the driver, on what, and how it went. */
    class Test(val phone: String, val gpu: String, val result: String)

    /**
     * One driver entry from the catalog. A parse failure discards this entry only, not the
     * whole catalog.
     */
    class Entry(val json: JSONObject) {
        // id, name and kind are required: a missing one throws here, and parse then drops just
        // this entry.
        val id: String = json.getString("id")
        val name: String = json.getString("name")
        val kind = Kind.valueOf(json.getString("kind").uppercase(Locale.ROOT))
        val about: String = json.optString("about")
        /** Who made the driver; empty when the entry names no maker. */
        val madeBy: String = json.optString("madeBy")
        // Entries without a priority get 100.
        val priority = json.optInt("priority", 100)
        val forGpus: String = json.optString("for")
        /** GPU name globs the driver is meant for. */
        val gpus: List<String> = json.optJSONArray("gpus")?.strings().orEmpty()
        private val familyName: String? = json.optJSONObject("family")?.optString("name")
        val familyGpus: List<String> =
            json.optJSONObject("family")?.optJSONArray("gpus")?.strings().orEmpty()
        /** The lowest Android major version the driver supports; 0 when not given. */
        val androidMin: Int = json.optJSONObject("android")?.optInt("min") ?: 0
        /** Launch variables the driver sets. */
        val env: Map<String, String> = toMap(json.optJSONObject("env"))
        /** The catalog's own settings first, then the built-in ones whose ids the catalog does
         *  not define. */
        val settings: List<Setting> = run {
            // Each catalog setting needs an id and a label; a missing one throws inside this
            // constructor and drops the whole entry.
            val own = json.optJSONArray("settings")?.objects()?.map {
                Setting(
                    it.getString("id"), it.getString("label"), it.optString("about"),
                    toMap(it.optJSONObject("env")),
                )
            }.orEmpty()
            // For example, if the catalog gives turnip settings "flip" and "x", the built-in
            // "flip" is skipped and the list is just those two; with only "x" it becomes [x,
            // flip].
            own + (APP_SETTINGS[id] ?: emptyList()).filter { fallback -> own.none { it.id == fallback.id } }
        }
        val testing: Boolean = json.optBoolean("testing")
        // Every tested line needs a phone, or the whole entry is dropped; gpu and result default
        // to empty strings.
        val tested: List<Test> = json.optJSONArray("tested")?.objects()?.map {
            Test(it.getString("phone"), it.optString("gpu"), it.optString("result"))
        }.orEmpty()
        /** Human-readable version. */
        val version: String = json.optString("version")
        val mesa: String = json.optString("mesa")
        /** Where the binary comes from. */
        val source: String = json.optString("source")
        /** When the catalog published this build. */
        val updated: String = json.optString("updated")
        // The file object with its url and sha256 is required; size reads as 0 when absent.
        val url: String = json.getJSONObject("file").getString("url")
        val sha256: String = json.getJSONObject("file").getString("sha256")
        val size: Long = json.getJSONObject("file").optLong("size")
    }

    /** The outcome of the last refresh, with the time it ran. */
    @Volatile
    var status: String? = null
        /**
         * Null until refresh first runs; only refresh writes it.
         */
        private set

    /** True while the catalog held was fetched by this run rather than read from a file kept
     *  earlier. */
    @Volatile
    var fetched: Boolean = false
        /**
         * Only refresh writes it: true after a kept refresh, false after any failed one.
         */
        private set

    /**
     * Downloads the catalog and its signature and keeps them only if the signature checks out.
     * Every outcome is recorded in [status]; failures are rethrown.
     */
    fun refresh(context: Context): Contents {
        val paths = Paths(context)
        // Taken before the downloads so the status carries the time the refresh started, whatever
        // the outcome.
        val time = LocalTime.now().format(TIME)
        return try {
            // Catalog and signature are fetched one after the other; any failure in either goes
            // straight to the catch below.
            val json: ByteArray = Http.connect(
                "https://drivers.example/releases/download/catalog/catalog.json",
            ) { it.inputStream.readBytes() }
            val sig: ByteArray = Http.connect(
                "https://drivers.example/releases/download/catalog/catalog.json.sig",
            ) { it.inputStream.readBytes() }
            // The verifying key is an embedded X.509 EC public key, rebuilt on each refresh.
            val key = KeyFactory.getInstance("EC").generatePublic(
                X509EncodedKeySpec(
                    Base64.getDecoder().decode(
                        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE89VvMl3NpuWlOXjxOXHsT4xAOi7kYZOaKzrOQBFYpR8NTCA/UiXqSJLcqjH7bFcwUEU3oXRK2wE310agm1oubg==",
                    ),
                ),
            )
            // Cache, fetched and status change only after keepSigned returns, so a rejected or
            // unkept catalog leaves the in-memory contents as they were.
            val contents = keepSigned(paths, json, sig, key)
            this.contents = contents
            fetched = true
            status = "fetched at $time, ${contents.drivers.size} drivers"
            contents
        } catch (e: Exception) {
            // Reset on any failure, even if an earlier refresh in this run succeeded and its
            // contents are still cached.
            fetched = false
            // Every outcome is recorded; callers decide how to show it.
            status = "not fetched at $time: ${e.javaClass.simpleName}: ${e.message}"
            // Rethrown after recording, so callers see both the status text and the exception.
            throw e
        }
    }

    /** Writes the catalog to disk only if its signature is valid, so the file on disk is always
     *  the last verified one. */
    internal fun keepSigned(paths: Paths, json: ByteArray, sig: ByteArray, key: PublicKey): Contents {
        // A SignatureException, which a malformed signature usually raises, counts as a mismatch;
        // other exceptions, such as a rejected key, propagate to refresh.
        val valid = try {
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(key)
            verifier.update(json)
            verifier.verify(sig)
        } catch (e: SignatureException) {
            false
        }
        if (!valid) {
            error("its signature doesn't match")
        }
        // Parsed before anything is written, so signed bytes that are not a JSON object throw here
        // and never reach disk.
        val parsed = parse(String(json, Charsets.UTF_8))
        // Written to a staging file and then renamed over the kept one, so an interrupted write
        // leaves the previous kept file in place.
        val staged = File(paths.files, "catalog.json.new")
        staged.outputStream().use { it.write(json) }
        // A failed rename throws, and refresh records it as not fetched.
        if (!staged.renameTo(paths.catalog)) {
            error("it couldn't be kept")
        }
        return parsed
    }

    /**
     * Throws when the text is not a JSON object; get catches this for the kept file and refresh
     * rethrows it.
     */
    internal fun parse(raw: String): Contents {
        val root = JSONObject(raw)
        // A missing drivers array gives no drivers; catching Throwable per entry drops only
        // entries that fail to build.
        val drivers = (root.optJSONArray("drivers")?.objects() ?: emptyList()).mapNotNull { o ->
            try {
                Entry(o)
            } catch (e: Throwable) {
                // A catalog with one disagreeing entry still carries the rest.
                null
            }
        }
        // A fix needs an id, drivers, gpus and env; its name may be empty and its Android minimum
        // defaults to 0. A fix that fails to build is dropped alone.
        val fixes = (root.optJSONArray("fixes")?.objects() ?: emptyList()).mapNotNull { o ->
            try {
                Fix(
                    o.getString("id"), o.optString("name"),
                    o.getJSONArray("drivers").strings(), o.getJSONArray("gpus").strings(),
                    o.optJSONObject("android")?.optInt("min") ?: 0,
                    toMap(o.getJSONObject("env")),
                )
            } catch (e: Throwable) {
                null
            }
        }
        val partial = drivers.size != (root.optJSONArray("drivers")?.objects()?.count() ?: 0) ||
            fixes.size != (root.optJSONArray("fixes")?.objects()?.count() ?: 0)
        return Contents(drivers, fixes, partial = partial)
    }

    /** The string values of a JSON object by key, in the object's order; empty for null. */
    fun toMap(json: JSONObject?): Map<String, String> =
        json?.keys()?.asSequence()?.associateWith { json.getString(it) } ?: emptyMap()
}
