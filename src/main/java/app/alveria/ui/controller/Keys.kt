/*
 * Gathers every pad key and control into one list of Def entries, built through small helper
 * functions. The at and inDrawer helpers turn a list of page names into a map from page to Place,
 * either a position or a drawer id. The key and digit helpers wrap Def for ordinary keys, while
 * own builds a Control directly for keys made in the editor. The order of catalog is the order of
 * the concatenated lists, so the digits 1 to 9 come after the trackpad, and 0 comes between
 * backspace and enter.
 */
package app.alveria.ui.controller

import android.view.KeyEvent

/** Every key and control the pad offers, declared once in one catalog: its id,
 *  its label, the key codes it sends, and where it sits on each page or in
 *  which drawer. */
object Keys {
    /**
     * Every named page gets the same Place at (x, y) with no drawer, so one call covers a control
     * that sits at one spot on several pages. Joining two calls with + merges them; if a page
     * appears in both, the right-hand entry wins. For example, shift sits at (0.2273, 0.7465) on
     * game and at (0.0470, 0.9278) on window.
     */
    fun at(x: Float, y: Float, vararg pages: String) = pages.associateWith { Place(x, y, null) }
    /**
     * Records the drawer id for each page in place of a position, leaving both coordinates at
     * zero.
     */
    fun inDrawer(drawer: String, vararg pages: String) = pages.associateWith { Place(0f, 0f, drawer) }

    /**
     * The drawer argument is stored on the Def apart from any drawer inside the place map, so a
     * key like esc can have a position on the game page and also a drawer value. The shown
     * argument becomes shownDefault and is false unless set; only shift and ctrl set it here. A
     * key with no place gets an empty map. The digit helper sends n + KEYCODE_0, so 7 sends
     * KEYCODE_7, because Android's digit codes are consecutive.
     */
    fun key(
        id: String, label: String, codes: IntArray,
        scale: Float = 1f, shown: Boolean = false, drawer: String? = null,
        place: Map<String, Place> = emptyMap(),
    ) = Def(id, Kind.Key.INSTANCE, label = label, codes = codes, scale = scale, drawer = drawer, place = place, shownDefault = shown)

    /** A key made in the editor: it sends [codes] and is labelled with their
     *  names. */
    fun own(id: String, codes: IntArray, scale: Float, shows: String?) =
        Control(id, Kind.Key.INSTANCE, 0.5f, 0.5f, 0.125f, name = KeyNames.label(codes), defaultCodes = codes, defaultUnits = scale, defaultShows = shows, own = true)

    /** A number key, kept in the "123" drawer on the game and window pages. */
    fun digit(n: Int) =
        key(n.toString(), n.toString(), intArrayOf(n + KeyEvent.KEYCODE_0), place = inDrawer("123", "game", "window"))

    /**
     * A key with several codes sends all of them; for example, undo sends left Ctrl followed by Z.
     * Two entries can share a code: close and e both send KEYCODE_E. Mouse buttons use negative
     * codes, with -1 for left, -3 for right and -2 for middle. The stick, trackpad, editor tools
     * and drawers are built as plain Def entries with their own Kind instead of through key.
     */
    val catalog: List<Def> = listOf(
        key("esc", "Menu", intArrayOf(KeyEvent.KEYCODE_ESCAPE), place = at(0.2399f, 0.0799f, "game", "map"), drawer = "game"),
        key("e", "Inventory", intArrayOf(KeyEvent.KEYCODE_E), place = at(0.6992f, 0.6110f, "game", "map"), drawer = "window"),
        key("m", "Map", intArrayOf(KeyEvent.KEYCODE_M), place = at(0.2999f, 0.0799f, "game", "map"), drawer = "map"),
        key("t", "Research", intArrayOf(KeyEvent.KEYCODE_T), place = at(0.3598f, 0.0799f, "game", "map"), drawer = "window"),
        key("p", "Production", intArrayOf(KeyEvent.KEYCODE_P), drawer = "window"),
        key("l", "Logistics", intArrayOf(KeyEvent.KEYCODE_L), drawer = "window"),
        key("o", "Trains", intArrayOf(KeyEvent.KEYCODE_O), drawer = "window"),
        key("b", "Blueprints", intArrayOf(KeyEvent.KEYCODE_B), drawer = "window"),
        key("close", "Close", intArrayOf(KeyEvent.KEYCODE_E), place = at(0.2109f, 0.9278f, "window"), drawer = "window"),
        key("q", "Pipette", intArrayOf(KeyEvent.KEYCODE_Q), place = at(0.6992f, 0.7465f, "game")),
        key("r", "Rotate", intArrayOf(KeyEvent.KEYCODE_R), place = at(0.7592f, 0.7465f, "game")),
        key("shift", "Shift", intArrayOf(KeyEvent.KEYCODE_SHIFT_LEFT), scale = 1.5f, shown = true,
            place = at(0.2273f, 0.7465f, "game") + at(0.0470f, 0.9278f, "window")),
        key("ctrl", "Ctrl", intArrayOf(KeyEvent.KEYCODE_CTRL_LEFT), scale = 1.5f, shown = true,
            place = at(0.2273f, 0.6110f, "game") + at(0.1360f, 0.9278f, "window")),
        key("alt", "Details", intArrayOf(KeyEvent.KEYCODE_ALT_LEFT),
            place = inDrawer("more", "game", "map")),
        key("h", "Flip across", intArrayOf(KeyEvent.KEYCODE_H)),
        key("v", "Flip down", intArrayOf(KeyEvent.KEYCODE_V)),
        key("f", "Pick up", intArrayOf(KeyEvent.KEYCODE_F), place = at(0.7592f, 0.6110f, "game")),
        key("z", "Drop", intArrayOf(KeyEvent.KEYCODE_Z), place = inDrawer("more", "game")),
        key("x", "Quickbar row", intArrayOf(KeyEvent.KEYCODE_X), place = inDrawer("more", "game")),
        key("undo", "Undo", intArrayOf(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_Z),
            place = inDrawer("more", "game", "map")),
        key("redo", "Redo", intArrayOf(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_Y)),
        key("cut", "Cut", intArrayOf(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_X)),
        key("copy", "Copy", intArrayOf(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_C),
            place = inDrawer("more", "game", "map")),
        key("paste", "Paste", intArrayOf(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_V),
            place = inDrawer("more", "game", "map")),
        key("space", "Shoot", intArrayOf(KeyEvent.KEYCODE_SPACE), scale = 2f, place = inDrawer("more", "game")),
        key("c", "Next weapon", intArrayOf(KeyEvent.KEYCODE_C)),
        // The stick and the trackpad are controls of their own kind, not keys.
        Def("stick", Kind.KeyStick.INSTANCE, "Stick", icon = KeyIcon.STICK, aspect = 0.27f,
            place = at(0.0950f, 0.6600f, "game", "map", "*")),
        Def("trackpad", Kind.Trackpad.INSTANCE, "Trackpad", scale = 1.75f, aspect = 0.24f,
            place = at(0.6921f, 0.4100f, "game")),
    ) + (1..9).map(::digit) + listOf(
        key("backspace", "Backspace", intArrayOf(KeyEvent.KEYCODE_DEL),
            place = inDrawer("123", "game", "window")),
        digit(0),
        key("enter", "Enter", intArrayOf(KeyEvent.KEYCODE_ENTER),
            place = inDrawer("123", "game", "window")),
        key("console", "Console", intArrayOf(KeyEvent.KEYCODE_GRAVE)),
        // Mouse buttons, sent as negative key codes.
        key("mouse-left", "Left click", intArrayOf(-1)),
        key("mouse-right", "Right click", intArrayOf(-3)),
        key("mouse-middle", "Middle click", intArrayOf(-2)),
        // Editor tools, in the "more" drawer.
        Def("keyboard", Kind.ToolKey(Tool.KEYBOARD), "Keyboard", icon = KeyIcon.KEYBOARD,
            place = inDrawer("more", "game", "map", "*")),
        Def("edit", Kind.ToolKey(Tool.ADJUST), "Edit keys", icon = KeyIcon.EDIT,
            place = inDrawer("more", "game", "map", "*")),
        Def("hide", Kind.ToolKey(Tool.HIDE), "Hide keys", icon = KeyIcon.HIDE,
            place = inDrawer("more", "game", "map", "*")),
        // The drawers the other keys are placed in.
        Def("more", Kind.Drawer(5), "More", icon = KeyIcon.DOTS, place = at(0.4198f, 0.0799f, "game", "map", "*")),
        Def("123", Kind.Drawer(3), "Numbers",
            place = at(0.4797f, 0.0799f, "game") + at(0.2715f, 0.9278f, "window")),
    )

    /**
     * Three long-press values, in ascending order.
     */
    val LONG_PRESSES = intArrayOf(300, 500, 1000)
    /**
     * Key width choices, in ascending order from 1.0 to 6.25.
     */
    val WIDTHS = floatArrayOf(1.0f, 1.25f, 1.5f, 1.75f, 2f, 2.25f, 2.75f, 6.25f)
}
