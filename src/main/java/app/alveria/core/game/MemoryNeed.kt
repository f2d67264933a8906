/*
 * Estimates how many MiB of memory a game launch needs and compares that with the memory the
 * kernel reports as available. The base need depends on sprite quality and on whether Space Age is
 * installed and enabled. It is scaled down for low sprites and for a fast start, and a save-size
 * term is added. A separate preference set records which map and sprite combinations the user has
 * already been warned about.
 */
package app.alveria.core.game

import app.alveria.LauncherActivity
import app.alveria.core.system.Http
import app.alveria.core.system.KernelFiles
import app.alveria.core.system.Paths
import app.alveria.core.system.Settings
import app.alveria.core.system.jsonOrNull
import app.alveria.core.system.readOrEmpty
import java.io.File
import java.util.zip.ZipFile

object MemoryNeed {

    @JvmStatic
    fun check(activity: LauncherActivity, map: File?, sprites: Settings.SpriteQuality): Check {
        val paths = Paths(activity)
        val highRes = sprites == Settings.SpriteQuality.HIGH
        // Fast start only counts when the atlas cache already exists.
        val fastStart = Settings(activity).fastStart && paths.atlasCache.exists()
        // Save size estimate: 1 MiB per chunk file, else the size of level.dat; 15 MB needed per MiB
        val mapMb = if (map == null) 0L else runCatching {
            // An unreadable or non-zip file makes runCatching fall back to 0. Example: 40 chunk
            // files give 40 shl 20 bytes, which is 40 MiB and so 600 MB.
            ZipFile(map).use { zip ->
                var chunks = 0L
                var levelDat = 0L
                val entries = zip.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    val name = entry.name.substringAfterLast('/')
                    if (CHUNK.matches(name)) {
                        chunks++
                        continue
                    }
                    // Negative sizes, meaning unknown, are clamped to 0.
                    if (name == "level.dat") levelDat = maxOf(0L, entry.size)
                }
                if (chunks > 0) chunks shl 20 else levelDat
            }
        }.getOrDefault(0L) / 1_048_576 * 15
        // The MemAvailable value divided by 1024; null if that key is missing.
        val available = KernelFiles.keyValues(File("/proc/meminfo"))["MemAvailable"]?.div(1024)
        // Enabled when the data directory exists and mod-list.json is missing or unreadable, has
        // no space-age entry, or has that entry with enabled absent or true.
        val spaceAge = File(paths.gameReadData, "space-age").isDirectory && run {
            val mods = File(paths.gameData, "mods/mod-list.json").readOrEmpty().jsonOrNull()
                ?.optJSONArray("mods")
            if (mods != null) {
                for (i in 0 until mods.length()) {
                    val mod = mods.optJSONObject(i)
                    if (mod != null && mod.optString("name") == "space-age") {
                        return@run mod.optBoolean("enabled", true)
                    }
                }
            }
            true
        }
        var need = if (spaceAge) {
            if (highRes) 4_500.0 else 2_200.0
        } else {
            if (highRes) 1_100.0 else 900.0
        }
        // Example: no Space Age, low sprites and fast start give 900 × 0.8 × 0.75 = 540.
        if (sprites == Settings.SpriteQuality.LOW) need *= 0.8
        if (fastStart) need *= 0.75
        return Check(available, need.toLong() + mapMb, mapMb)
    }

    fun warned(
        activity: LauncherActivity,
        map: File?,
        sprites: Settings.SpriteQuality,
        mark: Boolean,
    ): Boolean {
        val prefs = Http.prefs(activity)
        // A null map is keyed as the main menu.
        val key = "${map?.name ?: "main menu"}|${sprites.id}"
        val got = prefs.getStringSet("memoryWarned", emptySet()).orEmpty()
        if (mark && key !in got) {
            prefs.edit().putStringSet("memoryWarned", got + key).apply()
        }
        // Reports whether the key was present before this call, so the first marking call still
        // returns false.
        return key in got
    }

    val CHUNK = Regex("""level\.dat\d+""")

    /** The memory a launch needs against what the phone has free, in megabytes. */
    class Check(val availMb: Long?, val neededMb: Long, val mapMb: Long)
}
