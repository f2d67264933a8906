/*
 * Toggles one key in the named settings list and writes the sorted result into the JSON object
 * given as the callback argument.
 */
package app.alveria.ui.controller

import android.content.Context
import app.alveria.core.drivers.Elf
import org.json.JSONArray
import org.json.JSONObject

class SettingsUpdater(
    private val context: Context,
    private val name: String,
    private val checked: Boolean,
    private val key: String
) : (Any?) -> Unit {
    override fun invoke(target: Any?) {
        val root = target as JSONObject
        val settings = Elf.settings(context, name)
        // The list starts from the settings read for the name, not from what the JSON object
        // already holds.
        val next = if (checked) settings + key else settings - key
        // An emptied list removes the name from the object instead of storing an empty array.
        if (next.isEmpty()) {
            root.remove(name)
        } else {
            root.put(name, JSONArray(next.sorted()))
        }
    }
}
