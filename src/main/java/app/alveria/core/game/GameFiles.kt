/*
 * The game's files: the automatic driver and sprite changes kept across runs, the installed
 * version and the check that a folder holds the playable game, the debug.env overrides, and the
 * .tar.xz import that unpacks the game into its folder.
 */
package app.alveria.core.game

import android.content.Context
import android.system.Os
import android.util.Log

import app.alveria.core.drivers.Drivers
import app.alveria.core.system.Http
import app.alveria.core.system.NativeXzInputStream
import app.alveria.core.system.Paths
import app.alveria.core.system.PrefetchInputStream
import app.alveria.core.system.Settings
import app.alveria.core.system.isDebuggable

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.regex.Pattern

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.json.JSONObject

// Runs the action and, if it changed the driver or sprite quality, remembers what it was before and why.
fun <T> Context.around(why: () -> String?, action: () -> T): T {
    var before = AutoChanges.Setup(Drivers.chosen(this), Settings(this).spriteQuality)
    val result = action()
    val after = AutoChanges.Setup(Drivers.chosen(this), Settings(this).spriteQuality)
    if (after == before) return result
    // A null reason leaves this change unrecorded and keeps any pending record exactly as it was.
    val reason = why() ?: return result
    // When a change is already pending, its before stays the baseline, so a chain of automatic
    // changes records the setup from before the first one.
    before = pending()?.before ?: before
    // Ending back on that baseline means the changes cancelled out, so the pending record is
    // removed instead of rewritten.
    if (before == after) {
        Http.prefs(this).edit().remove("autoChange").apply()
        return result
    }
    Http.prefs(this).edit().putString("autoChange", JSONObject()
        .put("before", JSONObject().put("driver", before.driver).put("sprites", before.sprites))
        .put("after", JSONObject().put("driver", after.driver).put("sprites", after.sprites))
        .put("why", reason)
        .toString()
    ).apply()
    return result
}

/**
 * Strips the first depth path parts of an entry name: with depth 1, "factorio/bin/x64/factorio"
 * maps to root/bin/x64/factorio, while "factorio/" alone gives null.
 */
fun entryTarget(root: File, name: String, depth: Int): File? {
    val parts = name.split(*charArrayOf('/')).filter { it.isNotEmpty() && it != "." }
    if (parts.size <= depth) return null

    val target = File(root, parts.drop(depth).joinToString("/"))
    // Only the check uses the canonical path, which resolves ".." parts: "factorio/../../x" with
    // depth 1 resolves outside root and throws. The comparison expects root to be canonical
    // already, as untarXz passes it.
    val canonical = target.canonicalPath
    if (canonical != root.path && !canonical.startsWith(root.path + File.separator)) {
        throw IOException("Archive entry escapes its folder: $name")
    }
    return target
}

fun Context.installedVersion(): String? {
    val paths = Paths(this)
    // The result is null unless the folder passes refusal and info.json holds a string version; an
    // unreadable file or a missing key is logged and also gives null.
    if (refusal(paths, paths.game) != null) return null
    val gameInfo = paths.gameInfo
    if (!gameInfo.exists()) return null
    return try {
        JSONObject(gameInfo.readText()).getString("version")
    } catch (e: Exception) {
        Log.w("AlveRia", "The game's info.json is unreadable: import it again", e)
        null
    }
}

/**
 * True only for a single path segment: "saves" passes, while "", ".", ".." and "a/b" fail.
 */
internal fun isPlainName(name: String): Boolean = name.isNotEmpty() && name != "." && name != ".." && name.indexOf('/') < 0

/**
 * The return inside runCatching leaves pending with null when nothing is stored; any parse
 * failure, such as a sprite name valueOf doesn't know, also gives null.
 */
fun Context.pending(): AutoChanges.Change? = runCatching {
    val json = Http.prefs(this).getString("autoChange", null)?.let(::JSONObject) ?: return null
    AutoChanges.Change(
        json.getJSONObject("before").let { AutoChanges.Setup(it.getString("driver"), Settings.SpriteQuality.valueOf(it.getString("sprites"))) },
        json.getJSONObject("after").let { AutoChanges.Setup(it.getString("driver"), Settings.SpriteQuality.valueOf(it.getString("sprites"))) },
        json.getString("why")
    )
}.getOrNull()

fun refusal(paths: Paths, folder: File): String? {
    // Both paths are taken relative to the game folder, so they can be looked up inside any
    // candidate folder passed in.
    val probe = paths.gameBinary.relativeTo(paths.game)
    val graphics = File(paths.baseGraphics, "entity").relativeTo(paths.game)
    if (!folder.resolve(probe).exists()) return "That isn't the Linux arm64 build of Factorio ($probe is missing)"

    // At least one .png file under the entity graphics is required; a folder without one counts as
    // the headless server.
    val sprites = folder.resolve(graphics).walkTopDown().any { it.isFile && it.extension == "png" }
    return if (sprites) null else "That's Factorio's headless server, which has no graphics: import the full game."
}

fun InputStream.untarXz(into: File, strip: Int) {
    // The canonical base matches the canonical paths that entryTarget compares against it.
    val base = into.canonicalFile
    // One 1 MiB buffer is reused for every file entry.
    val buffer = ByteArray(1 shl 20)
    TarArchiveInputStream(PrefetchInputStream(NativeXzInputStream(this))).use { tar ->
        while (true) {
            val entry = tar.nextTarEntry ?: break
            // Entries lying wholly within the stripped leading folders are skipped.
            val target = entryTarget(base, entry.name, strip) ?: continue

            when {
                entry.isDirectory -> target.mkdirs()
                entry.isSymbolicLink -> {
                    // A symlink can't be created over an existing file.
                    target.parentFile?.mkdirs()
                    target.delete()
                    Os.symlink(entry.linkName, target.path)
                }

                // Entries of any other kind produce no file.
                !entry.isFile -> Unit

                else -> {
                    target.parentFile?.mkdirs()
                    target.outputStream().use { out ->
                        while (true) {
                            // tar.read returns -1 at the end of the current entry's data, not of
                            // the whole archive.
                            val read = tar.read(buffer)
                            if (read < 0) break
                            out.write(buffer, 0, read)
                        }
                    }

                    // Any execute bit makes the file executable for everyone.
                    if ((entry.mode and 0x49) != 0) target.setExecutable(true, false)
                }
            }
        }
    }
}

fun Context.read(requirement: String): Map<String, String> {
    val paths = Paths(this)
    // Overrides are read only in debuggable builds; other builds, like a missing file, get an
    // empty map.
    if (!isDebuggable()) return emptyMap()
    val file = paths.debugEnv
    if (!file.exists()) return emptyMap()
    val pattern = Regex(Pattern.quote(requirement) + "")
    val read = file.readLines()
        .mapNotNull { pattern.matchEntire(it.trim())?.destructured }
        .associate { (name, value) -> name to value }
    if (read.isNotEmpty()) Log.i("AlveRia", "debug.env for $requirement: $read")
    return read
}
