/*
 * What reading a saved controller layout gives: the controls of the set it was read for (own),
 * the keys of your own it adds, and each control's saved settings. Invoking it is the commit
 * step, run only once the whole layout was read: it hands the settings, keyed by control, to the
 * LayoutCommit step, which drops the old keys of your own, adds the new
 * ones and applies the settings to every control. Look is the layout's opacity, hidden flag and
 * counter, read apart from the controls.
 */
package app.alveria.ui.controller

import org.json.JSONObject

/** A read layout for one set of controls; invoking it applies the layout to them. */
class LayoutJson(
    val own: List<Control>,
    val added: List<Control>,
    val placed: Map<Control, FloatArray?>,
    val removed: Set<String>,
    val shown: Set<String>,
    val latch: JSONObject,
    val holds: JSONObject,
    val edges: JSONObject,
    val codes: Map<Control, IntArray?>,
    val units: JSONObject,
    val shows: JSONObject,
) : () -> Unit {

    override fun invoke() {
        val all = own + added
        // Only controls the JSON names get an entry; a blank drawer or set name stands for none.
        fun <T> byControl(json: JSONObject, value: (String) -> T) = all.filter { json.has(it.id) }.associateWith { value(it.id) }
        LayoutCommit(
            own, ArrayList(added), ArrayList(all), removed, shown,
            byControl(latch, latch::getBoolean), byControl(holds, holds::getInt),
            byControl(edges) { edges.getString(it).ifEmpty { null } }, codes,
            byControl(units) { units.getDouble(it).toFloat() }, byControl(shows) { shows.getString(it).ifEmpty { null } },
            placed,
        ).invoke()
    }

    /**
     * How a control looks: its opacity, whether it is hidden, and where and how large its counter
     * is drawn. Immutable holder with no logic: the four values are set once in the constructor,
     * and the counter position is a Spot, which compares by its coordinates.
     */
    class Look(
        @JvmField val opacity: Float,
        @JvmField val hidden: Boolean,
        @JvmField val counter: Spot?,
        @JvmField val counterScale: Float,
    )
}
