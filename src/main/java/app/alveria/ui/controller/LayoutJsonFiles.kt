/*
 * Reads and writes a controller layout as JSON: the keys of your own, where each control was
 * moved and how large it is, which are shown, latched, held or pulled into a drawer, and what
 * the shipped controls send and show where that differs from their defaults.
 */
package app.alveria.ui.controller

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.read(own: List<Control>): LayoutJson {
    val json = optJSONArray("") ?: JSONArray()
    val added = (0 until json.length()).map { index ->
        val entry = json.getJSONObject(index)
        Keys.own(
            entry.getString(""),
            entry.getJSONArray("codes").let { keys -> IntArray(keys.length()) { keys.getInt(it) } },
            entry.optDouble("units", 1.0).toFloat(),
            entry.optString("shows").ifEmpty { null }
        )
    }
    val all = own + added
    val removed = strings(optJSONArray("removed"))
    val shown = strings(optJSONArray("added"))
    val placements = optJSONObject("controls") ?: JSONObject()
    val placed = all.associateWith { control ->
        placements.optJSONArray(control.id)?.let {
            require(it.length() == 3) { "${control.id} has ${it.length()} numbers" }
            FloatArray(3) { index -> it.getDouble(index).toFloat() }
        }
    }
    val latch = optJSONObject("latch") ?: JSONObject()
    val holds = optJSONObject("long") ?: JSONObject()
    val edges = optJSONObject("drawer") ?: JSONObject()
    val codesJson = optJSONObject("codes") ?: JSONObject()
    val codes = all.associateWith { control ->
        codesJson.optJSONArray(control.id)?.let { keys -> IntArray(keys.length()) { keys.getInt(it) } }
    }
    return LayoutJson(
        own,
        added,
        placed,
        removed,
        shown,
        latch,
        holds,
        edges,
        codes,
        optJSONObject("units") ?: JSONObject(),
        optJSONObject("shows") ?: JSONObject()
    )
}

fun strings(array: JSONArray?): Set<String> = array?.let { json -> (0 until json.length()).map { json.getString(it) }.toSet() } ?: emptySet()

fun List<Control>.write(): JSONObject = JSONObject().also { saved ->
    val own = filter { it.own }
    JSONArray().apply {
        for (control in own) put(JSONObject().put("", control.id).put("codes", JSONArray(control.codes.toList())).put("units", control.units.toDouble()).also { entry -> control.shows?.let { entry.put("shows", it) } })
    }.let { if (it.length() > 0) saved.put("", it) }

    JSONObject().also { moved ->
        for (control in this) {
            if (control.x == control.defaultX && control.y == control.defaultY && control.scale == 1F) continue
            moved.put(control.id, JSONArray(listOf(control.x.toDouble(), control.y.toDouble(), control.scale.toDouble())))
        }
    }.let { if (it.length() > 0) saved.put("controls", it) }

    filter { it.defaultShown && !it.shown }.map { it.id }
        .takeIf { it.isNotEmpty() }?.let { saved.put("removed", JSONArray(it)) }
    filter { !it.defaultShown && it.shown }.map { it.id }
        .takeIf { it.isNotEmpty() }?.let { saved.put("added", JSONArray(it)) }

    JSONObject().also { latched -> for (control in this) if (control.latch != control.defaultLatch) latched.put(control.id, control.latch) }
        .let { if (it.length() > 0) saved.put("latch", it) }
    JSONObject().also { held -> for (control in filter { it.longPressMs > 0 }) held.put(control.id, control.longPressMs) }
        .let { if (it.length() > 0) saved.put("long", it) }

    JSONObject().also { pulled -> for (control in filter { it.drawer != it.defaultDrawer }) pulled.put(control.id, control.drawer ?: "") }
        .let { if (it.length() > 0) saved.put("drawer", it) }

    // Shipped controls only store what differs from their defaults.
    val shipped = filter { !it.own }
    JSONObject().also { redrawn -> for (control in shipped) if (!control.codes.contentEquals(control.defaultCodes)) redrawn.put(control.id, JSONArray(control.codes.toList())) }
        .let { if (it.length() > 0) saved.put("codes", it) }

    JSONObject().also { resized -> for (control in shipped) if (control.units != control.defaultUnits) resized.put(control.id, control.units.toDouble()) }
        .let { if (it.length() > 0) saved.put("units", it) }

    JSONObject().also { relabelled -> for (control in shipped) if (control.shows != control.defaultShows) relabelled.put(control.id, control.shows ?: "") }
        .let { if (it.length() > 0) saved.put("shows", it) }
}
