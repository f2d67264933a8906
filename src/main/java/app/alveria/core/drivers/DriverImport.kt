/*
 * Imports Vulkan driver packages into per-id folders under the drivers directory and lists the
 * drivers already kept there. An install writes the package to the cache, then unpacks it into a
 * shared staging folder while holding stagingLock. keep then moves the libraries into the final
 * folder and writes icd.json and driver.json. Staging clears the cached listing, so the next
 * kept() call reads the folders again. Bundled catalog entries are read once from the assets, and
 * installBundled feeds them through the same installFrom path.
 */
package app.alveria.core.drivers

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import app.alveria.core.system.NativeXzInputStream
import app.alveria.core.system.Paths
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Turns a driver package (a bare library, or a .tar.gz, .tar.xz or .zip
 * bundle) into a `drivers/<id>/` folder: the driver libraries, the ICD json
 * rewritten to where the library now lives, and the driver's own json.
 * Nothing else from the package comes along.
 */
object DriverImport {
    /** A driver library inside a package, under any name it ships with. */
    private val SHARED_LIBRARY = Regex("[^/]+\\.so(\\.\\d+)*")

    /**
     * Captures the lowercase letters and digits after libvulkan_, so "libvulkan_freedreno.so"
     * yields "freedreno", which KIND_NAMES maps to "Turnip".
     */
    val KIND_PATTERN = Regex("libvulkan_([a-z0-9]+)")

    val KIND_NAMES = mapOf(
        "freedreno" to "Turnip",
        "panfrost" to "PanVK",
        "radeon" to "RADV",
        "powervr" to "PowerVR",
    )

    // Leading bytes of the package formats told apart in openArchive.
    private val GZIP = byteArrayOf(31, -117)
    /**
     * XZ is the longest of these, so openArchive sizes its peek buffer from it.
     */
    private val XZ = byteArrayOf(-3, 55, 122, 88, 90, 0)
    private val ZIP = byteArrayOf(80, 75, 3, 4)
    private val ZSTD = byteArrayOf(40, -75, 47, -3)

    /** One kept driver: its folder and whatever it says about itself. */
    class Kept(val folder: File, val info: JSONObject) {
        /** The catalog entry the driver was kept under, if it names a readable one. */
        val entry = info.optJSONObject("catalog")?.let {
            // A catalog object that Catalog.Entry rejects gives a null entry instead of making the
            // whole driver unreadable.
            runCatching { Catalog.Entry(it) }.getOrNull()
        }
    }

    /** What a package unpacked to: its ICD json, if any, and the libraries. */
    data class Unpacked(val icd: JSONObject?, val libraries: List<File>) {
        /** The library the package's ICD json names, else a libvulkan_ one, else the first. */
        val library: File?
            get() = libraries.firstOrNull { it.name == icd?.optString("library_path")?.substringAfterLast('/') }
                ?: libraries.firstOrNull { KIND_PATTERN.containsMatchIn(it.name) } ?: libraries.firstOrNull()
    }

    /** The kept list over the last listing, so reads don't re-parse every
     * driver.json. */
    internal class Listing(val folder: File, val kept: List<Kept>)

    /**
     * Volatile so kept() can return the cached list without taking listingLock.
     */
    @Volatile internal var listing: Listing? = null

    /** The app's own, read once: they're baked into the package. */
    @Volatile private var bundled: List<Catalog.Entry>? = null

    /**
     * staged() takes this lock while it already holds stagingLock, and kept() takes only this one,
     * so the locks are always acquired in the same order.
     */
    internal val listingLock = Any()

    /** The one package being unpacked at a time: staging belongs to the
     * whole driver root, so two unpacks would delete each other's files. */
    private val stagingLock = Any()

    /** The app's own drivers ship in its assets, as catalog json under
     * `drivers/`. Unreadable ones leave the list empty. */
    fun bundled(context: Context): List<Catalog.Entry> = bundled ?: runCatching {
        // One unreadable json fails the whole runCatching, so the result is all entries or none.
        context.assets.list("drivers").orEmpty().filter { it.endsWith(".json") }.map {
            Catalog.Entry(JSONObject(
                context.assets.open("drivers/$it").bufferedReader().use { r -> r.readText() },
            ))
        }
    }.onFailure {
        // The empty fallback is cached as well, so a failed read is not retried for the life of
        // the process.
        Log.w("AlveRia", "The app's own drivers are unreadable", it)
    }.getOrDefault(emptyList()).also { bundled = it }

    /**
     * Installs every driver the app ships, unless a copy of it is already
     * kept that was downloaded from somewhere or has the same hash.
     * Blocking: run it off the main thread.
     */
    fun installBundled(context: Context) {
        // Each entry's package is the asset file drivers/<id>, beside the catalog json that
        // describes it.
        val paths = Paths(context)
        for (entry in bundled(context)) {
            // downloaded() matches on folder name, so this finds any kept copy under the same id.
            val kept = downloaded(paths, entry.id)
            // A kept copy with a non-empty url is never replaced, whatever its hash. A kept copy
            // without a url is skipped only when its sha256 equals the bundled one.
            if (kept != null && (kept.url.isNotEmpty() || kept.sha256 == entry.sha256)) continue
            try {
                installFrom(context, entry) { file ->
                    context.assets.open("drivers/${entry.id}").use { input ->
                        file.outputStream().use { input.copyTo(it) }
                    }
                }
            } catch (e: Exception) {
                // A failure is logged per entry and the loop moves on to the next driver.
                Log.w("AlveRia", "${entry.name} from the app didn't install", e)
            }
        }
    }

    /**
     * Has `write` put the package in the cache, unpacks and keeps it under
     * the entry's id, then forgets what was recorded for that id.
     */
    fun installFrom(context: Context, entry: Catalog.Entry, write: (File) -> Unit) {
        // The cache file is named by id, so it is reused rather than piling up across installs.
        val archive = File(context.cacheDir, "driver-${entry.id}")
        try {
            // The package is written before the staging lock is taken, so a slow copy doesn't
            // block other unpacks.
            write(archive)
            val paths = Paths(context)
            staged(paths) { staging ->
                val unpacked = archive.inputStream().buffered().use { unpack(it, staging, entry.url) }
                // Unpacked.library becomes the ICD's target. An archive with no libraries gets no
                // icd.json, only driver.json.
                keep(
                    entry.id,
                    JSONObject().put("catalog", entry.json),
                    unpacked.libraries,
                    unpacked.library,
                    unpacked.icd,
                    paths,
                )
            }
        } finally {
            // The cached package is deleted whether unpacking succeeded or threw.
            archive.delete()
        }
        // The records for this id were about the copy that was replaced.
        val records = DriverRecords(context)
        // Reached only when the install didn't throw. Each key is rewritten under
        // DriverRecords.LOCK with this id removed.
        for (key in listOf("driverGames", "driverChecks")) synchronized(DriverRecords.LOCK) {
            records.prefs.edit {
                putString(key, records.read(key).apply { remove(entry.id) }.toString())
            }
        }
    }

    /**
     * Runs `build` in an emptied staging folder, which is removed again
     * afterwards whatever happens.
     */
    fun <T> staged(paths: Paths, build: (File) -> T): T = synchronized(stagingLock) {
        val staging = paths.driverStaging
        staging.deleteRecursively()
        // Deleting first removes anything a previous staged run left behind.
        staging.mkdirs()
        try {
            build(staging)
        } finally {
            // Runs after build has returned or thrown, so staged files never outlive the call.
            staging.deleteRecursively()
            // Whatever `build` kept exists now. Look again at the next read.
            synchronized(listingLock) { listing = null }
        }
    }

    /** The driver for an identity that's already kept, or null. */
    fun downloaded(paths: Paths, id: String): Catalog.Entry? =
        kept(paths).firstOrNull { it.folder.name == id }?.entry

    /** Where the driver with this id is kept. */
    fun folder(paths: Paths, id: String) = File(paths.drivers, id)

    /**
     * Unpacks into `dest` and reports what's inside: a bare library is kept
     * as it is, an archive gives up its libraries and ICD json, and symbolic
     * links between its files become copies.
     */
    internal fun unpack(stream: BufferedInputStream, dest: File, name: String?): Unpacked {
        // Peeks at the first four bytes. reset() rewinds, so the copy and openArchive start from
        // byte zero.
        stream.mark(4)
        val head = ByteArray(4)
        stream.read(head)
        stream.reset()
        // A stream whose head equals Elf.MAGIC is treated as a bare library, not an archive.
        if (head.contentEquals(Elf.MAGIC)) {
            // A bare library keeps its own name when that reads as one.
            val library = File(
                dest,
                name?.substringAfterLast('/')?.takeIf { SHARED_LIBRARY.matches(it) } ?: "libvulkan_driver.so",
            )
            // For name "downloads/libvulkan_freedreno.so.1" the file is libvulkan_freedreno.so.1;
            // for "pkg.tar.gz" it falls back to libvulkan_driver.so.
            FileOutputStream(library).use { stream.copyTo(it) }
            return Unpacked(null, listOf(library))
        }
        val links = HashMap<String, String>()
        val icd = openArchive(stream).use { archive ->
            var found: JSONObject? = null
            while (true) {
                val entry = archive.nextEntry ?: break
                // Only base names are kept, so nested folders flatten and a later file with the
                // same name overwrites an earlier one.
                val fileName = entry.name.substringAfterLast('/')
                if (entry.isDirectory) continue
                if (entry is TarArchiveEntry && entry.isSymbolicLink) {
                    // Links are recorded by base name and are resolved only after every real file
                    // has been written.
                    links[fileName] = entry.linkName.substringAfterLast('/')
                    continue
                }
                if (fileName.endsWith(".json")) {
                    // A json without an ICD object, or one that doesn't parse, is skipped. When
                    // several have one, the last ICD read wins.
                    runCatching { JSONObject(String(archive.readBytes())).getJSONObject("ICD") }
                        .getOrNull()?.let { found = it }
                    continue
                }
                if (SHARED_LIBRARY.matches(fileName)) {
                    // Files that are neither json nor shared libraries are read past without being
                    // written.
                    FileOutputStream(File(dest, fileName)).use { archive.copyTo(it) }
                }
            }
            found
        }
        // Follow each link to the file it ends at, stopping on a cycle.
        for ((link, target) in links) {
            val seen = mutableSetOf(link)
            var resolved = target
            // For a→b and b→a, resolving a visits b and then a again. seen rejects a, so resolved
            // stays a, which is not a real file and is skipped below.
            while (links.containsKey(resolved) && seen.add(resolved)) resolved = links.getValue(resolved)
            // A link whose final target was never extracted produces no file.
            val source = File(dest, resolved).takeIf { it.exists() } ?: continue
            source.copyTo(File(dest, link), overwrite = true)
        }
        // Copies made from links are listed too, under their link names.
        val libraries = dest.listFiles().orEmpty().filter { SHARED_LIBRARY.matches(it.name) }
        return Unpacked(icd, libraries)
    }

    /** Reads the package's leading bytes to pick the archive format. */
    private fun openArchive(stream: BufferedInputStream): ArchiveInputStream<*> {
        fun starts(head: ByteArray, magic: ByteArray) = magic.indices.all { head[it] == magic[it] }

        // If the stream is shorter than the buffer, the unread bytes stay zero.
        val head = ByteArray(XZ.size)
        stream.mark(head.size)
        stream.read(head)
        stream.reset()
        return when {
            starts(head, GZIP) -> TarArchiveInputStream(GzipCompressorInputStream.builder().setInputStream(stream).get())
            starts(head, XZ) -> TarArchiveInputStream(NativeXzInputStream(stream))
            starts(head, ZIP) -> ZipArchiveInputStream(stream)
            // Throws IllegalStateException with this message, which propagates out of unpack.
            starts(head, ZSTD) -> error("Zstandard (.tzst) drivers aren't supported: use a .tar.gz, .tar.xz or .zip")
            else -> TarArchiveInputStream(stream)
        }
    }

    /**
     * Writes the driver's folder: the libraries under their original names,
     * an ICD json pointing at `library` when there is one, and `info` as
     * driver.json.
     */
    fun keep(
        id: String,
        info: JSONObject,
        libraries: List<File>,
        library: File?,
        icd: JSONObject?,
        paths: Paths,
    ) {
        // Clearing the folder first means libraries from a replaced copy don't linger.
        val target = folder(paths, id)
        target.deleteRecursively()
        target.mkdirs()
        for (file in libraries) {
            // renameTo moves each file out of staging. A false result stops keep with an
            // exception.
            if (!file.renameTo(File(target, file.name))) error("Couldn't keep the driver")
        }
        if (library != null) {
            // An ICD that doesn't state its version gets 1.4.0.
            val apiVersion = icd?.optString("api_version")?.takeIf { it.isNotEmpty() } ?: "1.4.0"
            // library_path is the absolute path of the moved library inside target.
            val live = JSONObject()
                .put("library_path", File(target, library.name).path)
                .put("library_arch", "64")
                .put("api_version", apiVersion)
            File(target, "icd.json").writeText(
                JSONObject()
                    .put("file_format_version", "1.0.1").put("ICD", live).toString(2),
            )
        }
        // read() counts a folder as a driver only when this file parses.
        File(target, "driver.json").writeText(info.toString())
    }

    /**
     * Every kept driver, read once and reused until the drivers folder
     * changes or a staged install finishes.
     */
    fun kept(paths: Paths): List<Kept> {
        // Unlocked fast path. The folder check forces a fresh read when paths point at a different
        // drivers folder.
        listing?.let { if (it.folder == paths.drivers) return it.kept }
        return synchronized(listingLock) {
            // Rechecked under the lock, so concurrent callers read the folders only once.
            listing?.let { if (it.folder == paths.drivers) return it.kept }
            read(paths).also { listing = Listing(paths.drivers, it) }
        }
    }

    /** Whatever the app holds now, whoever put it there. */
    private fun read(paths: Paths): List<Kept> =
        paths.drivers.listFiles().orEmpty().sortedBy { it.name }.mapNotNull { dir ->
            try {
                // Sorted by folder name, so the order is stable across listings.
                Kept(dir, JSONObject(File(dir, "driver.json").readText()))
            } catch (e: Exception) {
                // Folders without a readable driver.json are skipped.
                Log.w("AlveRia", "Not a driver: $dir", e)
                // mapNotNull drops these nulls from the result.
                null
            }
        }
}
