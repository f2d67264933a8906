/*
 * Stores per-driver maps in preferences, one JSON string per key, each mapping a driver id to that
 * driver's data. Every read parses the stored string again, so nothing is cached between calls.
 * Writes go through update, which rereads the map, lets the caller change it and stores it back.
 * An outcome counts only when its recorded runtime matches the current one.
 */
package app.alveria.core.drivers

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import app.alveria.core.runtime.Runtime
import app.alveria.core.system.Settings
import app.alveria.core.system.strings
import org.json.JSONObject

/**
 * Per-driver records kept in the app's preferences, each a JSON object keyed
 * by id: options, game outcomes, checks and settings.
 */
class DriverRecords(context: Context) {
    val prefs = Settings.prefs(context)
    /** The runtime version that outcomes are tagged with. */
    val runtime: () -> String = { Runtime.version(context) }

    /** The outcome recorded under this id, when it was recorded on the current runtime. */
    fun outcome(id: String): Drivers.Outcome? =
        read("driverGames").optJSONObject(id)
            ?.let { if (it.optString("runtime") == runtime()) it else null }
            ?.let { rec ->
                Drivers.Outcome.entries.firstOrNull { it.name == rec.optString("outcome") }
            }

    /** A driver's own environment strings, by driver id. */
    fun options(driver: String): String = read("driverOptionsById").optString(driver)

    /**
     * An empty value deletes the driver's entry instead of storing it, and options() then still
     * returns an empty string.
     */
    fun setOptions(driver: String, value: String) = update("driverOptionsById") { json ->
        if (value.isEmpty()) {
            json.remove(driver)
        } else {
            json.put(driver, value)
        }
    }

    /** The ids of the settings switched on for a driver. */
    fun settings(driver: String): Set<String> =
        read("driverSettings").optJSONArray(driver)?.strings()?.toSet() ?: emptySet()

    fun read(key: String): JSONObject {
        // A missing key parses as "{}". A stored string that will not parse is logged and replaced
        // by an empty object, which the next update then writes over.
        val raw = prefs.getString(key, "{}") ?: ""
        return try {
            JSONObject(raw)
        } catch (error: Exception) {
            Log.w("AlveRia", "$key unreadable, starting over: $raw", error)
            JSONObject()
        }
    }

    /**
     * LOCK is shared by every instance, so read-change-write cycles in one process never
     * interleave. Plain read calls take no lock.
     */
    fun update(key: String, change: (JSONObject) -> Unit) = synchronized(LOCK) {
        val json = read(key)
        change(json)
        prefs.edit { putString(key, json.toString()) }
    }

    companion object {
        val LOCK = Any()

        /** The maps keyed by driver id. */
        val BY_DRIVER = listOf("driverOptionsById", "driverGames", "driverChecks",
            "driverSettings")
    }
}
