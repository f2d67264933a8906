/*
 * Holds one overlay control's layout defaults, the user's changes to them and its live touch
 * state, and turns touches into pad or keyboard output. moveKnob places the knob, while setDpad
 * and holdKeys take a direction bit mask and share the dpad field, so only changed directions are
 * sent. For key controls, setCodes keeps codes, label, name and legends in step, and legend()
 * reads codes. release() lets go of whatever the control's kind holds, and resetPlacement restores
 * the defaults.
 */
package app.alveria.ui.controller

import app.alveria.core.controller.DpadDir
import app.alveria.core.controller.VirtualPad
import app.alveria.core.controller.VirtualPad.Source

/**
 * One on-screen control of the overlay: its layout defaults, the user's placement and key assignment, and the live touch state.
 */
class Control(
    val id: String,
    val kind: Kind,
    val defaultX: Float,
    val defaultY: Float,
    val size: Float,
    val pill: Boolean = false,
    val icon: Icon? = null,
    label: String = if (icon == null) id else "",
    name: String = id,
    val keyIcon: KeyIcon? = null,
    val defaultShown: Boolean = true,
    val defaultDrawer: String? = null,
    val defaultLatch: Boolean = false,
    val defaultCodes: IntArray = IntArray(0),
    val defaultShows: String? = null,
    val defaultUnits: Float = if (pill) 2f else 1f,
    val own: Boolean = false,
) {
    /** Key controls are labelled by their assigned codes. */
    var label: String = if (kind is Kind.Key) KeyNames.label(defaultCodes) else label

    /** Follows the key label on setCodes() only for own controls. */
    var name: String = name

    /** True while this key waits to capture a key assignment. */
    var waiting: Boolean = false

    /** Modifier part and base part of the key legend. */
    var legendTop: String = ""
    var legendMain: String = ""

    /** Assigns keyboard codes and updates the label and legends. */
    var codes: IntArray = defaultCodes
        set(bits) {
            field = bits
            label = KeyNames.label(bits)
            // Other controls keep the name they were built with.
            if (own) name = label
            legend()
        }
    var shows: String? = defaultShows
    var units: Float = defaultUnits

    /**
     * Derived once from the default position, not the current one: defaultY .1 gives TOP whatever
     * x is, while defaultY .5 gives LEFT with defaultX .3 and RIGHT with defaultX .7.
     */
    val anchor = if (defaultY < .2f) Anchor.TOP else if (defaultX < .5f) Anchor.LEFT else Anchor.RIGHT

    var shown: Boolean = defaultShown
    var drawer: String? = defaultDrawer

    /** Latched keys stay held when the finger lifts. */
    var latch: Boolean = defaultLatch

    var longPressMs: Int = 0

    var x: Float = defaultX
    var y: Float = defaultY
    var scale: Float = 1f

    // Knob drag origin; a NaN origin is taken from the next touch point.
    var originX = 0f
    var originY = 0f
    /**
     * Direction bit mask last sent by setDpad or holdKeys; both diff new bits against it, so it
     * must match what is actually held.
     */
    var dpad = 0

    /** Set by legend() for a single key that KeyNames marks as light. */
    var light: Boolean = false
    var keyOut: KeyOut? = null
    val pointers = ArrayList<Int>(2)

    /** Where the knob is drawn. */
    var knobX = 0f
    var knobY = 0f

    /**
     * Key controls need legends from construction on; setCodes refreshes them later.
     */
    init {
        if (kind is Kind.Key) legend()
    }

    /** Moves the knob towards the touch point, clamped to knobRange around the origin. */
    fun moveKnob(x: Float, y: Float, knobRange: Float) {
        // The first touch after the origin is cleared becomes the origin, so the knob starts
        // exactly there.
        if (originX.isNaN()) {
            originX = x
            originY = y
        }
        var dx = x - originX
        var dy = y - originY
        val len = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
        // Shrinks the offset to length knobRange and keeps its direction: with range 10, offset
        // (30,40) has length 50 and becomes (6,8).
        if (len > knobRange) {
            dx *= knobRange / len
            dy *= knobRange / len
        }
        knobX = originX + dx
        knobY = originY + dy
    }

    /** Presses and releases the keyboard keys for the changed directions; returns true if a direction was newly pressed. */
    fun holdKeys(bits: Int): Boolean {
        val out = keyOut
        // Xor keeps only bits that differ: held 0b0101 and new 0b0110 give changed 0b0011, so one
        // direction is released, one is pressed and the unchanged one is left alone.
        val changed = dpad xor bits
        // Without keyOut nothing is sent, but dpad still takes the new bits below.
        if (out != null) for (dir in DpadDir.ALL) if (changed and dir.bit.toInt() != 0) {
            // W, S, A, D key codes by direction
            val k = when (dir.ordinal) {
                0 -> 51; 1 -> 47; 2 -> 29; 3 -> 32
                else -> throw NoWhenBranchMatchedException()
            }
            val keys = intArrayOf(k)
            if (bits and dir.bit.toInt() != 0) out.press(keys) else out.release(keys)
        }
        dpad = bits
        // True only if a changed bit is set in the new mask: changed 0b0011 with bits 0b0110 gives
        // true, and releases alone give false.
        return changed and bits != 0
    }

    /** Splits the codes into a modifier legend and a base legend, and marks single light keys. */
    fun legend() {
        // Modifiers follow KeyNames.MODIFIERS order, not the order in codes, while base keeps the
        // order of codes and any duplicates.
        val mods = KeyNames.MODIFIERS.filter { it in codes }
        val base = codes.filter { it !in KeyNames.MODIFIERS }
        // The legend is split only when codes hold both modifiers and other keys; otherwise the
        // top part stays empty and the main part is the whole label.
        val (top, main) =
            if (mods.isNotEmpty() && base.isNotEmpty())
                mods.joinToString("+", transform = KeyNames::name) to base.joinToString("+", transform = KeyNames::name)
            else "" to KeyNames.label(codes)
        legendTop = top
        legendMain = main
        light = codes.size == 1 && codes[0] in KeyNames.light
    }

    /** Back to the layout defaults. */
    fun resetPlacement() {
        shown = defaultShown
        drawer = defaultDrawer
        latch = defaultLatch
        longPressMs = 0
        // setCodes is called only when the codes differ, so an unchanged assignment keeps its
        // current label and name.
        if (!codes.contentEquals(defaultCodes)) codes = defaultCodes
        shows = defaultShows
        units = defaultUnits
        x = defaultX
        y = defaultY
        scale = 1f
    }

    /** Sends the changed d-pad buttons; returns true if a direction was newly pressed. */
    fun setDpad(bits: Int): Boolean {
        val changed = dpad xor bits
        for (dir in DpadDir.ALL) if (changed and dir.bit.toInt() != 0) {
            // Each changed direction goes to VirtualPad as pressed if its bit is now set,
            // otherwise as released.
            VirtualPad.button(Source.SCREEN, dir.button, bits and dir.bit.toInt() != 0)
        }
        dpad = bits
        return changed and bits != 0
    }

    /** Releases whatever this control holds when the finger leaves it. */
    fun release() {
        // Each kind zeroes what it drives: stick and trigger axes go to 0, and d-pad style kinds
        // pass an empty mask, so every held direction is released and dpad is cleared.
        when (val k = kind) {
            is Kind.Stick -> {
                VirtualPad.axis(Source.SCREEN, k.axisX, 0)
                VirtualPad.axis(Source.SCREEN, k.axisY, 0)
            }
            is Kind.Dpad -> setDpad(0)
            is Kind.Button -> VirtualPad.button(Source.SCREEN, k.button, false)
            is Kind.Trigger -> VirtualPad.axis(Source.SCREEN, k.axis, 0)
            is Kind.KeyStick -> holdKeys(0)
            is Kind.Key -> when {
                // A key waiting for capture holds nothing; just end the wait.
                waiting -> waiting = false
                // Latched keys stay held after the finger lifts.
                !latch -> keyOut?.release(codes)
            }
            is Kind.Drawer, is Kind.ToolKey, is Kind.Trackpad -> Unit
        }
    }
}
