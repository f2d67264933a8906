/*
 * Keeps one half of the on-screen controller's model: the control sets, which set and drawer are
 * showing, where each control sits in pixels, and what gets persisted. Control positions are
 * stored in frame units relative to an anchor; cx, cy and radius turn them into pixels once resize
 * has fixed width, height and frame, and moveCentre turns a pixel point back into frame units. Any
 * change to the current set or its controls must be followed by refreshShown, which rebuilds the
 * shown list and drawer contents and then re-places the drawer panel. save writes the full layout
 * and then a pixel snapshot. writeSnapshot is a no-op until the first resize.
 */
package app.alveria.ui.controller

import android.content.Context
import android.content.SharedPreferences
import android.graphics.PointF
import android.graphics.RectF

import app.alveria.core.controller.PadAxis
import app.alveria.core.controller.PadButton
import app.alveria.core.system.Settings
import app.alveria.ui.kit.Factorio

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

/**
 * Where everything on the pad is, and how the pad keeps track of it
 *
 * Nothing here draws anything. This decides what is on the pad, where each
 * thing is, which drawer is open, and what is saved:
 *
 *   - the control sets and which one is showing (keys mode)
 *   - the gestures and the keys they play (keys mode)
 *   - the geometry: where every control sits, the size of the frame
 *     ([frame]), and the rectangle of the open drawer
 *   - the counter's position and scale
 *   - the snapshot written beside the saved layout, and the saved layout itself
 *
 * One instance covers one half: with [keysMode] off it holds the fixed
 * gamepad controls, with it on it holds the key sets.
 *
 * @param keysMode whether this half holds key sets
 */
class PadLayout(val context: Context, val keysMode: Boolean) {
    /**
     * Both halves share this one preferences file and are kept apart only by savedKey and
     * snapshotKey.
     */
    val prefs: SharedPreferences = context.getSharedPreferences("controller", 0)

    /** The saved layout key; the snapshot lives beside it under [snapshotKey]. */
    val savedKey = if (keysMode) "layout-keys" else "layout-edges"

    val snapshotKey = if (keysMode) "snapshot-keys" else "snapshot-pad"

    /** Every control set, keyed by its name. */
    val sets: LinkedHashMap<String, ArrayList<Control>> = LinkedHashMap()

    /** The custom sets' titles. */
    val ownTitles = LinkedHashMap<String, String>()

    /** The set on screen. */
    var set: String = if (keysMode) "game" else "pad"

    /** The controls of the current set. */
    val allControls: List<Control>
        get() = sets.getValue(set)

    /** What is on screen now: shown controls that are not inside a drawer. */
    var shownControls: List<Control> = emptyList()

    /** The keys the open drawer holds. Empty unless a drawer is up. */
    var drawerKeys: List<Control> = emptyList()

    /** Where the open drawer's panel goes, computed by [placeDrawer]. */
    val drawerPanel = RectF()
    /**
     * Called by switchTo with the new set's name, after the set has changed and refreshShown has
     * run.
     */
    var onSwitch: ((String) -> Unit)? = null

    /** The keys a gesture plays, where they differ from its default. Keys mode only. */
    val gestures = HashMap<Gesture, IntArray>()

    /** The ids of the latched keys that are on. */
    val latched = HashSet<String>()

    /**
     * Zero until resize; writeSnapshot skips writing while width is zero.
     */
    var width = 0
    var height = 0

    /** The size everything is scaled against, set by [resize]. */
    var frame = 0f

    var hidden = false

    /**
     * Saved as an [x, y] array only when non-null.
     */
    var counter: Spot? = null

    /**
     * Written to the saved layout and snapshot only when it differs from 1.
     */
    var counterScale = 1f

    var keyOut: KeyOut? = null

    /**
     * The drawer control whose keys are showing. It is cleared by closeDrawer and switchTo, and by
     * refreshShown when the opener is no longer shown.
     */
    var openDrawer: Control? = null

    /** The last saved layout, as written by [save]. */
    var loaded: String? = null

    val defaultOpacity = if (keysMode) 1f else .8f

    /**
     * Saved as a double under "opacity" in both the layout and the snapshot.
     */
    var opacity = defaultOpacity

    /** Reused by [drawerKeyAt] so a touch does not allocate. */
    private val point = PointF()

    /**
     * Keys mode builds every built-in set from the catalogue. Otherwise there is a single fixed
     * "pad" set.
     */
    init {
        if (keysMode) for (name in KeySets.BUILT_IN.keys) {
            sets[name] = catalogKeys(name)
        } else {
            sets["pad"] = arrayListOf(
                Control("LS", Kind.Stick(PadAxis.LEFT_X, PadAxis.LEFT_Y), .10f, .70f, .28f, label = "L", name = "L stick"),
                Control("DPAD", Kind.Dpad.INSTANCE, .245f, .88f, .20f, label = "", name = "D-pad"),
                Control("Y", Kind.Button(PadButton.NORTH), .885f, .635f, .122f),
                Control("A", Kind.Button(PadButton.SOUTH), .885f, .895f, .122f),
                Control("X", Kind.Button(PadButton.WEST), .827f, .765f, .122f),
                Control("B", Kind.Button(PadButton.EAST), .943f, .765f, .122f),
                Control("LB", Kind.Button(PadButton.LEFT_SHOULDER), .075f, .42f, .10f),
                Control("LT", Kind.Trigger(PadAxis.LEFT_TRIGGER), .17f, .42f, .085f),
                Control("RB", Kind.Button(PadButton.RIGHT_SHOULDER), .83f, .42f, .085f),
                Control("RT", Kind.Trigger(PadAxis.RIGHT_TRIGGER), .925f, .42f, .10f),
                Control("VIEW", Kind.Button(PadButton.BACK), .4477f, .0675f, .085f, icon = Icon.VIEW, name = "Map"),
                Control("MENU", Kind.Button(PadButton.START), .5523f, .0675f, .085f, icon = Icon.MENU, name = "Menu"),
                Control("more", Kind.Drawer(3), .5f, .0675f, .085f, label = "", name = "More", keyIcon = KeyIcon.DOTS),
                Factorio.tool("edit", Tool.ADJUST, "Edit controls"),
                Factorio.tool("keyboard", Tool.KEYBOARD, "Keyboard"),
                Factorio.tool("hide", Tool.HIDE, "Hide controls"),
                Control("RS", Kind.Stick(PadAxis.RIGHT_X, PadAxis.RIGHT_Y), .64f, .74f, .24f, label = "R", name = "R stick"),
                Control("L3", Kind.Button(PadButton.LEFT_STICK), .215f, .56f, .085f),
                Control("R3", Kind.Button(PadButton.RIGHT_STICK), .785f, .56f, .085f),
            )
        }
        // Fills shownControls so hit-testing works before any touch; frame is still 0 and no
        // drawer is open, so placeDrawer returns at once.
        refreshShown()
    }

    /** A control's centre on screen, from its anchor and its position in frame units. */
    fun cx(control: Control): Float =
        onScreen(width, control.anchor.across * (width - frame * 2.2f) + control.x * frame * 2.2f, radius(control) * control.units)

    /**
     * The vertical counterpart of cx, with one frame of height instead of 2.2. For example, height
     * 1000, frame 480, anchor.down 1 and y .7 give 520 + 336 = 856; a radius of 67.2 clamps the
     * result to [67.2, 932.8], so it stays 856.
     */
    fun cy(control: Control): Float =
        onScreen(height, control.anchor.down * (height - frame) + control.y * frame, radius(control))

    /**
     * How big a control draws, in pixels. The kind's reach widens the
     * hit-test past the drawn circle.
     */
    fun radius(control: Control): Float = control.size * control.scale * frame / 2

    /** The topmost shown control under a point, or null. */
    fun controlAt(x: Float, y: Float): Control? {
        // Walks from the end so that later entries win where controls overlap.
        for (i in shownControls.indices.reversed()) {
            val control = shownControls[i]
            val r = radius(control)
            val dx = abs(x - cx(control))
            val dy = abs(y - cy(control))
            // The 1.01 threshold keeps one-unit keys on the circular test despite float noise.
            val hit = if (control.units > 1.01f) {
                // Wide keys are hit-tested as a rectangle
                dx <= r * (control.units + .2f) && dy <= r * 1.25f
            } else {
                // The kind's reach scales the drawn radius into the touch radius.
                hypot(dx, dy) <= r * control.kind.reach
            }
            if (hit) return control
        }
        return null
    }

    /** The key of the open drawer under a point, or null. */
    fun drawerKeyAt(x: Float, y: Float): Control? {
        if (openDrawer != null) {
            // Half the key pitch. A key catches touches within 1.2 of this around its centre.
            val pitch = frame * .115f / 2f
            for (i in drawerKeys.indices) {
                // Reuses the shared point, so this must not run on two threads at once.
                drawerCentre(i, point)
                if (hypot(x - point.x, y - point.y) <= pitch * 1.2f) return drawerKeys[i]
            }
        }
        return null
    }

    /** The centre of the drawer key at [index], written into [out]. */
    fun drawerCentre(index: Int, out: PointF) {
        // Must use the same constants as placeDrawer so keys land inside the panel. Keypad drawers
        // pack keys at 2.12 pitch with no margin, while captioned ones use 2.9 across and 3.1 down
        // with a half-pitch margin. For example, frame 480 gives pitch 27.6; on a 3-column keypad,
        // index 4 is at column 1, row 1, so both x and y come to about 87.8 past the panel's
        // corner.
        val pitch = frame * .115f / 2f
        val columns = drawerColumns()
        val margin = (if (keypad) 0f else .5f) * pitch
        val x = drawerPanel.left + margin + (if (keypad) 2.12f else 2.9f) * ((index % columns + .5f) * pitch)
        val y = drawerPanel.top + margin + (if (keypad) 2.12f else 3.1f) * ((index / columns) * pitch) +
            (if (keypad) pitch * 2.12f / 2f else pitch)
        out.set(x, y)
    }

    /** How many columns the open drawer lays its keys out in. */
    fun drawerColumns(): Int =
        drawerKeys.size.coerceIn(1, (openDrawer?.kind as? Kind.Drawer)?.columns?.toInt() ?: 1)

    /**
     * Pixel geometry depends on the size, so the drawer is re-placed and the snapshot rewritten.
     */
    fun resize(width: Int, height: Int) {
        this.width = width
        this.height = height
        // Frame is the smallest of the height, the width over 2.2, and 480dp. For example,
        // 2000×1000 with 480dp at 1320px gives min(1000, 909.1, 1320) = 909.1.
        frame = minOf(height.toFloat(), width / 2.2f, Factorio.dp(context, 480f))
        placeDrawer()
        writeSnapshot()
    }

    /** Whether a key shows a caption besides its label. */
    fun captioned(control: Control): Boolean =
        control.name.isNotEmpty() && (control.name != label(control) ||
            (control.kind is Kind.Key && KeyNames.sign(control.codes) != null))

    /** Adds a custom key to the current set, numbered after the highest existing one. */
    fun addOwn(codes: IntArray, units: Float, shows: String?): Control {
        // Scans custom controls in every set, so numbering is unique across sets; ids without a
        // numeric suffix after "k" are ignored. For example, k3 and k7 give k8.
        val taken = sets.values.flatten().filter(Control::own).mapNotNull { it.id.removePrefix("k").toIntOrNull() }.maxOrNull() ?: 0
        val control = Keys.own("k${taken + 1}", codes, units, shows)
        sets.getValue(set).add(control)
        refreshShown()
        return control
    }

    /** The catalogue's keys, placed as the given set places them. */
    fun catalogKeys(set: String): ArrayList<Control> {
        // Trackpad keys are placed only when the touch setting is BOX; otherwise they come out
        // unshown.
        val mouse = Settings(context).touch == Settings.Touch.BOX
        return ArrayList(Keys.catalog.map { def ->
            val place = def.places[set] ?: def.places["*"].takeIf { set.startsWith("set-") }
            val placed = place.takeIf { mouse || def.kind !is Kind.Trackpad }
            // A place inside a drawer has no position of its own on screen
            Control(def.id, def.kind, placed?.takeIf { it.drawer == null }?.x ?: .5f, placed?.takeIf { it.drawer == null }?.y ?: .5f, def.size,
                label = def.label, name = def.name, keyIcon = def.icon, defaultShown = placed != null, defaultDrawer = placed?.drawer,
                defaultLatch = def.latch, defaultCodes = def.codes, defaultShows = def.shows, defaultUnits = def.units)
        })
    }

    /** Deletes a set, going back to the game set when it was the one shown. */
    fun delete(set: String) {
        if (this.set == set) switchTo("game")
        sets.remove(set)
        ownTitles.remove(set)
    }

    /** After the gestures' keys changed: the snapshot, which lists them, is written again. */
    fun refreshDuties() = writeSnapshot()

    /**
     * drawerPanel keeps its old rectangle; placeDrawer ignores it until a drawer opens again.
     */
    fun closeDrawer() {
        openDrawer = null
        drawerKeys = emptyList()
    }

    /** A key without codes shows the title of the set it switches to. */
    fun label(control: Control): String = if (control.kind is Kind.Key && control.codes.isEmpty())
        control.shows?.let(::title).orEmpty() else control.label

    /** Moves a control so its centre is at the given point, kept on screen. */
    fun moveCentre(control: Control, x: Float, y: Float) {
        // The inverse of cx and cy: it clamps the point on screen, removes the anchor offset and
        // divides by frame units, so cx and cy afterwards return the clamped point.
        control.x = (onScreen(width, x, radius(control) * control.units) - control.anchor.across * (width - frame * 2.2f)) / (frame * 2.2f)
        control.y = (onScreen(height, y, radius(control)) - control.anchor.down * (height - frame)) / frame
    }

    /** Recomputes what is on screen and what the open drawer holds. */
    fun refreshShown() {
        val now = allControls
        shownControls = now.filter { it.shown && it.drawer == null }
        // Closes the drawer if its opener was hidden or moved into a drawer.
        if (openDrawer != null && openDrawer !in shownControls) openDrawer = null
        // A drawer's keys are the shown controls whose drawer field names the opener's id.
        drawerKeys = openDrawer?.let { d -> now.filter { it.shown && it.drawer == d.id } } ?: emptyList()
        placeDrawer()
    }

    /** Centre, width and height of a control in whole pixels. */
    fun pixels(control: Control) = intArrayOf(cx(control).roundToInt(), cy(control).roundToInt(),
        (radius(control) * control.units * 2).roundToInt(), (radius(control) * 2).roundToInt())

    /** Lays out the open drawer's panel next to the control that opened it. */
    fun placeDrawer() {
        // Does nothing unless a drawer is open.
        val of = openDrawer ?: return
        val pitch = frame * .115f / 2f
        val columns = drawerColumns()
        // At least one row, so an empty drawer still gets a panel. For example, 7 keys in 3
        // columns need 3 rows.
        val rows = ceil(drawerKeys.size / columns.toFloat()).toInt().coerceAtLeast(1)
        val margin = (if (keypad) 0f else .5f) * pitch
        // Panel width and height
        val right = (if (keypad) 2.12f else 2.9f) * (columns * pitch) + margin * 2
        val bottom = (if (keypad) 2.12f else 3.1f) * (rows * pitch) + margin * 2
        // Keys mode lines up the panel's right edge with the opener's right edge; pad mode centres
        // it on the opener.
        val left = if (keysMode) cx(of) + radius(of) * of.units - right else cx(of) - right / 2
        // A panel wider than the screen is pinned at 0.
        val x = left.coerceIn(0f, max(0f, width - right))
        // Below the opener in the top half of the screen, above it otherwise
        val y = if (cy(of) < height / 2f) {
            cy(of) + radius(of) + pitch * .3f
        } else {
            cy(of) - radius(of) - pitch * .3f - bottom
        }
        drawerPanel.set(x, y, x + right, y + bottom)
    }

    /** Whether the open drawer holds only uncaptioned keys. */
    val keypad get() = drawerKeys.all { !captioned(it) }

    /**
     * Keys mode stores every set, the custom titles and any gesture overrides; pad mode stores
     * only the current set's controls. The string is also kept in loaded. apply() writes
     * asynchronously, then the pixel snapshot follows.
     */
    fun save() {
        val json: JSONObject
        if (keysMode) {
            val saved = JSONObject()
            for ((key, controls) in sets) {
                // Sets whose written form is empty are left out.
                Factorio.write(controls).takeIf { it.length() > 0 }?.let { saved.put(key, it) }
            }
            val titles = JSONArray(ownTitles.map { (key, title) -> JSONObject().put("key", key).put("title", title) })
            json = JSONObject().put("sets", saved)
            if (titles.length() > 0) json.put("own sets", titles)
            if (gestures.isNotEmpty()) {
                val played = JSONObject()
                for ((gesture, codes) in gestures) played.put(gesture.id, JSONArray(codes.toList()))
                json.put("gestures", played)
            }
        } else {
            json = Factorio.write(allControls)
            // Makes sure a pad layout always has a "controls" object.
            if (!json.has("controls")) json.put("controls", JSONObject())
        }
        json.put("opacity", opacity.toDouble()).put("hidden", hidden)
        counter?.let { json.put("counter", JSONArray(listOf(it.x.toDouble(), it.y.toDouble()))) }
        if (counterScale != 1f) json.put("counterScale", counterScale.toDouble())
        loaded = json.toString()
        prefs.edit().putString(savedKey, loaded).apply()
        writeSnapshot()
    }

    /** Writes the layout in screen pixels, once the screen size is known. */
    fun writeSnapshot() {
        // Needs pixel geometry, which exists only after resize.
        if (width == 0 || frame == 0f) return
        val json: JSONObject
        if (keysMode) {
            val snapped = JSONObject()
            for ((key, controls) in sets) {
                snapped.put(key, Factorio.snapshot(controls, this::pixels).put("title", title(key)))
            }
            val played = JSONObject()
            // Lists every gesture, falling back to its default keys where there is no override.
            for (gesture in Gesture.entries) {
                played.put(gesture.id, KeyNames.label(gestures[gesture] ?: gesture.default))
            }
            json = JSONObject().put("sets", snapped).put("gestures", played)
        } else {
            json = Factorio.snapshot(allControls, this::pixels)
        }
        json.put("screen", JSONArray(listOf(width, height))).put("frame", frame.roundToInt())
        json.put("opacity", opacity.toDouble()).put("hidden", hidden)
        counter?.let { json.put("counter", JSONArray(listOf(it.x.toDouble(), it.y.toDouble()))) }
        if (counterScale != 1f) json.put("counterScale", counterScale.toDouble())
        prefs.edit().putString(snapshotKey, json.toString()).apply()
    }

    /**
     * Ignores the current set and unknown keys. The drawer is cleared before refreshShown so it
     * cannot carry over into the new set.
     */
    fun switchTo(set: String) {
        if (set == this.set || !sets.containsKey(set)) return
        this.set = set
        openDrawer = null
        refreshShown()
        onSwitch?.invoke(set)
    }

    /** A set's title: the built-in one, the custom one, or its key. */
    fun title(key: String): String = KeySets.BUILT_IN[key] ?: ownTitles[key] ?: key

    companion object {
        @JvmField
        val OPACITIES = floatArrayOf(0f, .1f, .35f, .55f, .8f, 1f)

        /** Clamps a centre so a control of the given radius stays on screen. */
        @JvmStatic
        fun onScreen(extent: Int, offset: Float, radius: Float): Float {
            val size = extent.toFloat()
            // When the radius exceeds half the extent, both bounds fall to the middle. For
            // example, extent 100 and radius 60 give [50, 50], while extent 1000 and radius 67
            // give [67, 933].
            return offset.coerceIn(minOf(radius, size / 2), maxOf(size - radius, size / 2))
        }
    }
}
