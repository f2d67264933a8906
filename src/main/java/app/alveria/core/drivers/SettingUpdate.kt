package app.alveria.core.drivers

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Add [value] to (or strip it from) the entries stored under [key]; an emptied key is removed. */
internal class SettingUpdate(private val context: Context, private val key: String, private val add: Boolean, private val value: String) :
    (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        val current = Elf.settings(context, key)
        val updated = LinkedHashSet<String>()
        if (add) {
            updated.addAll(current)
            updated.add(value)
        } else {
            // Only the first entry equal to value is dropped; a repeat of it stays.
            var dropped = false
            for (entry in current) {
                if (!dropped && entry == value) dropped = true else updated.add(entry)
            }
        }
        // Entries are stored sorted and without duplicates.
        if (updated.isEmpty()) data.remove(key) else data.put(key, JSONArray(updated.sorted()))
    }
}
