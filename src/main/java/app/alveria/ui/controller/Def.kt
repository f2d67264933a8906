/*
 * The catalog entries of Keys: a Def describes one key or control once, with where it sits on
 * each page (a Place: a position, or the drawer it is kept in). PadLayout.catalogKeys turns a Def
 * into the Control of one set.
 */
package app.alveria.ui.controller

/** Where a catalog control sits on one page: at (x, y), or inside [drawer] when that is set. */
data class Place(val x: Float, val y: Float, val drawer: String?)

/**
 * One catalog control. [label] is its name; [scale] is its width in key units; [drawer] is the
 * set the key brings up (Keys.key's esc shows "game", e shows "window"); [aspect] is its size in
 * frame units.
 */
class Def(
    val id: String,
    val kind: Kind,
    val label: String,
    val codes: IntArray = IntArray(0),
    val scale: Float = 1f,
    val drawer: String? = null,
    val place: Map<String, Place> = emptyMap(),
    val shownDefault: Boolean = false,
    val icon: KeyIcon? = null,
    val aspect: Float = 0.125f,
) {
    val places get() = place
    val size get() = aspect
    val name get() = label
    val latch get() = false
    val shows get() = drawer
    val units get() = scale
}
