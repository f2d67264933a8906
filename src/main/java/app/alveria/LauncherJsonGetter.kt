/*
 * Bundles two-argument JSON field readers, chosen by kind, that take an object and a key and can
 * be passed as (Any, Any) -> Any? lookups. Kinds 0, 1 and 2 ignore both arguments and return Unit,
 * and kind 3 returns an empty map.
 */
package app.alveria

import app.alveria.core.system.floats
import app.alveria.core.system.ints
import org.json.JSONObject

class LauncherJsonGetter(private val kind: Byte) : (Any, Any) -> Any? {
    override fun invoke(p1: Any, p2: Any): Any? = when (kind.toInt()) {
    3 -> emptyMap<String, Any?>()
    // Kind 9 uses getDouble, so a missing or non-numeric key throws JSONException, unlike the opt
    // readers.
    9 -> (p1 as JSONObject).getDouble(p2 as String).toFloat()
    6 -> (p1 as JSONObject).optInt(p2 as String)
    0 -> Unit
    4 -> { val json = p1 as JSONObject; val key = p2 as String
            val array = json.optJSONArray(key)
            // A missing array gives null, but any length other than 3 is rejected, so a two-number
            // array throws with the key named in the message.
            if (array == null) null else if (array.length() != 3)
                throw IllegalArgumentException(
                    "$key has ${array.length()} numbers")
            else array.floats() }
    8 -> { val json = p1 as JSONObject; val key = p2 as String
            json.optJSONArray(key)?.ints() }
    2 -> Unit
    5 -> (p1 as JSONObject).optBoolean(p2 as String)
    1 -> Unit
    // optString returns an empty string for a missing key, and that becomes null here; the
    // fallback does the same.
    7 -> (p1 as JSONObject).optString(p2 as String).ifEmpty { null }
    else -> (p1 as JSONObject).optString(p2 as String).ifEmpty { null }
    }
}
