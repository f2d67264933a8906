/*
 * Serves as the change for a driver-settings update: it adds or drops one setting id from the
 * driver's current settings, stores them sorted, and removes the entry once none are left.
 */
package app.alveria.core.drivers

import org.json.JSONArray
import org.json.JSONObject

/** Switches one setting on or off in a driver's settings record. */
class SettingToggle(
    private val records: DriverRecords,
    private val driver: String,
    private val on: Boolean,
    private val setting: String
) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        val current = records.settings(driver)
        val next = if (on) current + setting else current - setting
        if (next.isEmpty()) json.remove(driver)
        else json.put(driver, JSONArray(next.sorted()))
    }
}
