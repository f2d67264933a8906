/*
 * Builds the editor's modal panels, all shown through one DialogHost: a button's settings,
 * renaming or deleting a set, the touch gestures, and an on-screen key picker. The button and
 * gesture panels open the picker in their own place. Every opener first closes whatever panel is
 * up, so only one shows at a time. Edits are written straight into the Control or padLayout they
 * concern, then padLayout is refreshed and onChange is called. The picker's keys and the button
 * preview are drawn by the same PadPainter as the pad.
 */
package app.alveria.ui.controller

import android.app.Activity
import android.graphics.Canvas
import android.os.SystemClock
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import app.alveria.core.system.Settings
import app.alveria.ui.kit.DialogHost
import app.alveria.ui.kit.Dropdown
import app.alveria.ui.kit.Factorio
import app.alveria.ui.kit.Frame
import app.alveria.ui.kit.Tone
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * The panels the editor opens: a button's settings, a set's, touch's,
 * and the key picker.
 */
class KeyPanels(
    val activity: Activity,
    val padLayout: PadLayout,
    val painter: PadPainter,
    val onChange: () -> Unit,
) {
    /**
     * Every panel goes through this one host, so showing any panel replaces the one before it.
     */
    val host = DialogHost(activity, onChange)

    /** The layout whose keys the panels edit. */
    val keys get() = padLayout

    /**
    One [Control] per key of the picker keyboard, made once and reused.
    */
    val pickerKeys = HashMap<Int, Control>()

    /**
     * The order of PRESSES is the order of the Press dropdown's entries, so an index chosen there
     * maps straight back to PRESSES[i].
     */
    companion object {
        /**
        Press modes offered: `0` while touched, `-1` stays held, else a long
        press of that many milliseconds.
        */
        val PRESSES = listOf(0, -1) + Keys.LONG_PRESSES.toList()
    }

    /** Close the open panel, if any. */
    fun close() {
        if (host.isOpen) host.close()
    }

    /**
     * Open settings for a button: the keys it sends, its width, how it
     * is pressed and which set it brings up, under a preview of the
     * button.
     */
    fun options(b: Control) {
        close()
        val preview = KeyPreview(b)

        // A button with no codes only brings up its set, so the label says that instead of naming
        // keys.
        val codeLabel = b.codes.let { if (it.isEmpty()) "Only its set" else KeyNames.label(it) }
        val keyButton = Factorio.button(activity, codeLabel, size = 15f) {
            // pickKey closes this panel before showing the picker, so the button's settings are
            // not shown again after a key is picked. allowEmpty is false, so the picker offers no
            // "Nothing" choice here.
            pickKey(heading = "Change ${padLayout.label(b)}", allowEmpty = false) { codes ->
                b.codes = codes
                padLayout.refreshShown()
                onChange()
            }
        }.also { Factorio.lookLikeDropdown(it) }

        // Whole widths lose their decimals: 2.0 becomes "2u", while 1.5 stays "1.5u".
        val sizes = Keys.WIDTHS.map { (if (it % 1f == 0f) it.toInt().toString() else it.toString()) + "u" }
        val sizeMenu = Dropdown(activity, sizes) {
            b.units = Keys.WIDTHS[it]
            preview.requestLayout()
            preview.invalidate()
            onChange()
        }
        // If the button's width is not one of WIDTHS, indexOfFirst gives -1 and the menu shows the
        // first width.
        sizeMenu.selected = Keys.WIDTHS.indexOfFirst { it == b.units }.coerceAtLeast(0)

        val setIds = padLayout.sets.keys.toList()
        val setNames = listOf("No set") + setIds.map { padLayout.title(it) }
        // Entry 0 is "No set", so entry i stands for setIds[i - 1]. For i = 0, getOrNull(-1) gives
        // null and clears the set.
        val setMenu = Dropdown(activity, setNames) { i ->
            b.shows = setIds.getOrNull(i - 1)
            padLayout.refreshShown()
            preview.requestLayout()
            preview.invalidate()
            onChange()
        }
        // A set id that no longer exists gives indexOf -1, plus 1 is 0, so the menu shows "No
        // set".
        setMenu.selected = b.shows?.let { setIds.indexOf(it) + 1 } ?: 0

        val pressMenu = Dropdown(
            activity,
            PRESSES.map {
                // The millisecond values print as seconds: 2000 gives "2 s" and 1500 gives "1.5
                // s".
                when (it) {
                    -1 -> "Stays held"
                    0 -> "While touched"
                    else -> "Long press, ${if (it % 1000 == 0) "${it / 1000} s" else "${it / 1000f} s"}"
                }
            },
        ) { i ->
            b.latch = PRESSES[i] == -1
            // The coercion turns -1 into 0, so "Stays held" also clears any long press. Choosing 0
            // clears both latch and long press.
            b.longPressMs = PRESSES[i].coerceAtLeast(0)
            preview.requestLayout()
            preview.invalidate()
            onChange()
        }
        // Latch wins over longPressMs. A long-press time missing from PRESSES gives -1, which is
        // raised to index 0, "While touched".
        pressMenu.selected = if (b.latch) PRESSES.indexOf(-1) else PRESSES.indexOf(b.longPressMs).coerceAtLeast(0)

        val remove = Factorio.button(activity, "Remove") {
            // A button the set owns is removed from it; a shared one is
            // only hidden.
            if (b.own) padLayout.sets.getValue(padLayout.set).remove(b) else b.shown = false
            padLayout.refreshShown()
            host.close()
        }

        // Falls back to the control's name when its label is empty.
        val title = padLayout.label(b).ifEmpty { b.name }
        host.show(title, 520, "Close", remove, extra = preview) { layout ->
            Factorio.add(
                layout,
                Factorio.stack(10, 6, activity, Frame.DEEP) {
                    Factorio.add(this, setting(keyButton, "Sends"))
                    Factorio.add(this, setting(sizeMenu, "Width"))
                    Factorio.add(this, setting(pressMenu, "Press"))
                    Factorio.add(this, setting(setMenu, "Brings the keys of"))
                },
            )
        }
    }

    /**
    Pick keys on an on-screen keyboard; [onPicked] gets the chosen codes.
    With [allowEmpty] the picker also offers to send nothing.
    */
    fun pickKey(heading: String, allowEmpty: Boolean, onPicked: (IntArray) -> Unit) {
        close()
        // A linked set keeps the keys in the order they were tapped and ignores repeats, so
        // tapping one key twice sends it once.
        val chosen = linkedSetOf<Int>()
        val result = Factorio.label(activity, "", 15f, -3555148)
        val use = Factorio.button(activity, "Use", Tone.GREEN) {
            close()
            // The codes go out in tap order, e.g. tapping Ctrl then C gives [Ctrl, C].
            onPicked(chosen.toIntArray())
        }
        val cancelPick = Factorio.button(activity, "Nothing") {
            close()
            // Sends an empty array. This button is only offered when allowEmpty is set.
            onPicked(intArrayOf())
        }
        fun update() {
            // The trailing "+…" marks that more keys can still be added. With nothing chosen the
            // strip is blank.
            result.text = if (chosen.isEmpty()) "" else KeyNames.label(chosen.toIntArray()) + "+…"
            // Use stays disabled until a key is chosen, so onPicked never gets an empty array from
            // it.
            use.isEnabled = chosen.isNotEmpty()
        }
        update()
        val strip = result
        // The keyboard reads chosen as its held set, so keys already picked are drawn pressed.
        val keyboard = Keyboard(chosen) {
            chosen += it
            update()
        }
        // "Nothing" comes before "Use" and is left out entirely unless allowEmpty is set.
        val others = if (allowEmpty) arrayOf(cancelPick, use) else arrayOf(use)
        host.show(heading, 820, "Cancel", *others, extra = strip, body = { Factorio.add(it, keyboard) })
    }

    /**
    Rename a set, or delete it.
    */
    fun set(id: String) {
        close()
        val name = Factorio.textField(activity, size = 17f).apply {
            setText(padLayout.title(id))
            setSelectAllOnFocus(true)
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_DONE
            // The Done key closes the panel. Returning true consumes the action.
            setOnEditorActionListener { _, _, _ ->
                host.close()
                true
            }
        }
        name.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Titles are saved on every keystroke, trimmed, and only for ids present in ownTitles.
            // Blank text leaves the previous title in place.
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString().orEmpty()
                val titles = padLayout.ownTitles
                if (id in titles && text.isNotBlank()) {
                    titles[id] = text.trim()
                }
            }
        })

        val remove = Factorio.button(activity, "Delete set", Tone.RED) {
            // The set is deleted before the panel closes.
            padLayout.delete(id)
            host.close()
        }

        host.show("Set", 380, "Close", remove) { layout ->
            Factorio.add(
                layout,
                Factorio.stack(10, 6, activity, Frame.DEEP) {
                    Factorio.add(this, name)
                },
            )
        }
        name.requestFocus()
        // Showing the keyboard is posted so that it runs after the field is laid out and holds
        // focus.
        name.post {
            activity.getSystemService(InputMethodManager::class.java)
                ?.showSoftInput(name, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /** A row of a panel: the caption, then the control it names. */
    fun setting(view: View, label: String): LinearLayout =
        Factorio.row(activity, 16) {
            Factorio.add(
                this,
                Factorio.label(activity, label, 14f, -3555148),
            )
            Factorio.add(this, view)
        }

    /**
     * left and units are measured in key units and row is a row index; they become pixels only
     * when multiplied by unit.
     */
    private class Placed(val left: Float, val units: Float, val row: Int, val control: Control)

    /**
     * The on-screen keyboard of the key picker, laid out from
     * [KeyNames.KEYBOARD]. A key is chosen when a touch goes down and
     * comes up on it; [onKey] gets its code.
     */
    inner class Keyboard(
        private val held: Set<Int>,
        private val onKey: (Int) -> Unit,
    ) : View(activity) {
        /**
         * x advances even for a code-0 entry, so such an entry only leaves a gap. For example, a
         * row of (A, 1), (0, 0.5), (B, 1) puts A at 0 and B at 1.5.
         */
        private val cells = KeyNames.KEYBOARD.flatMapIndexed { y, row ->
            var x = 0f
            buildList {
                for ((code, width) in row) {
                    if (code != 0) {
                        // Controls come from pickerKeys, so every picker keyboard opened reuses
                        // the same Control per code.
                        val control = pickerKeys.getOrPut(code) { Keys.own("pick-$code", intArrayOf(code), width, null) }
                        add(Placed(x, width, y, control))
                    }
                    x += width
                }
            }
        }
        /** Adds the keyboard to [layout]. */
        fun build(layout: LinearLayout) = Factorio.add(layout, this)

        /**
         * The width of the widest row, in key units.
         */
        private val wide = KeyNames.KEYBOARD.maxOf { row -> row.sumOf { it.second.toDouble() } }.toFloat()
        private var down: Placed? = null
        /**
         * Pixels per key unit. It is recomputed on every measure.
         */
        private var unit = Factorio.dp(activity, 40f)

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val wanted = Factorio.dp(activity, 40f)
            val width = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                Float.MAX_VALUE
            } else {
                MeasureSpec.getSize(widthMeasureSpec).toFloat()
            }
            val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                Float.MAX_VALUE
            } else {
                MeasureSpec.getSize(heightMeasureSpec).toFloat()
            }
            // An UNSPECIFIED dimension becomes MAX_VALUE, so it never limits the size. For
            // example, with 40dp = 105px, an exact width of 600px and a wide of 15, unit is 40px.
            unit = minOf(wanted, width / wide, height / KeyNames.KEYBOARD.size)
            setMeasuredDimension(
                (wide * unit).roundToInt(),
                (KeyNames.KEYBOARD.size * unit).roundToInt(),
            )
        }

        override fun onDraw(canvas: Canvas) {
            var moving = false
            val now = SystemClock.uptimeMillis()
            for (cell in cells) {
                val width = cell.units * unit
                val half = unit / 2f
                val left = cell.left * unit
                val centre = left + width / 2f
                val middle = unit * (cell.row + 0.5f)
                val code = cell.control.codes[0]
                // A key is drawn pressed if it is already chosen or is currently under the finger.
                val paint = painter.drawAt(centre, middle, half, cell.units, now, canvas, cell.control, false, code in held || cell == down)
                if (paint == Drawn.MOVING) moving = true
            }
            // Until every key's sprite has loaded, draw again shortly.
            if (moving) postInvalidateOnAnimation()
            else if (cells.any { painter.sprites.sprites?.getOrLoad(SpritePainter.capName(it.control.light, it.units)) == null }) {
                // Polls every 100 ms until the painter can load each key's cap sprite.
                postInvalidateDelayed(100)
            }
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            val row = floor(event.y / unit).toInt()
            // The x range is half-open, so a touch on a shared edge picks only the key to the
            // right.
            val cell = cells.firstOrNull {
                it.row == row && event.x >= it.left * unit && event.x < (it.left + it.units) * unit
            }
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> down = cell
                // Sliding off the key cancels the press; sliding back onto it does not restore it.
                MotionEvent.ACTION_MOVE -> if (cell != down) down = null
                MotionEvent.ACTION_CANCEL -> down = null
                MotionEvent.ACTION_UP -> {
                    val went = down
                    down = null
                    // A key counts only when the touch goes down and comes up on the same cell.
                    if (went != null && went == cell) onKey(went.control.codes[0])
                }
            }
            // Redraws after every event so the pressed state follows the finger.
            invalidate()
            return true
        }
    }

    /** The button itself, drawn as it is drawn on the pad. */
    inner class KeyPreview(private val control: Control) : View(activity) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val h = Factorio.dpi(activity, 52)
            // The preview is 52dp high and its width scales with the button's units, plus 6dp of
            // margin.
            val w = (h * control.units).toInt() + Factorio.dpi(activity, 6)
            setMeasuredDimension(w, h)
        }

        override fun onDraw(canvas: Canvas) {
            // Passed as drawAt's half-size (the keyboard passes unit / 2), so 0.47 leaves a small
            // margin above and below the cap.
            val unit = height * 0.47f
            val paint = painter.drawAt(
                width / 2f,
                height / 2f,
                unit,
                control.units,
                SystemClock.uptimeMillis(),
                canvas,
                control,
                false,
                false,
            )
            // Keeps redrawing while the painter reports the button as moving.
            if (paint == Drawn.MOVING) postInvalidateOnAnimation()
        }
    }

    /**
     * Open touch's own settings: which keys each gesture sends, and how
     * long a press takes to count as long.
     */
    fun touch() {
        close()
        val settings = Settings(activity)
        val configured = padLayout.gestures
        val commands = Gesture.entries.map { gesture ->
            val current = configured[gesture] ?: gesture.default
            val button = Factorio.button(
                activity, current.let { if (it.isEmpty()) "Nothing" else KeyNames.label(it) }, size = 15f,
            ) {
                // The picker replaces this panel. The new keys go into padLayout.gestures, and
                // then the duties are refreshed.
                pickKey("Touch · ${gesture.title}", allowEmpty = true) { keys ->
                    padLayout.gestures[gesture] = keys
                    padLayout.refreshDuties()
                    onChange()
                }
            }.also { Factorio.lookLikeDropdown(it) }
            setting(button, gesture.title)
        }
        // The long-press dropdown is handed the Settings created here.
        val hold = Factorio.longPressDropdown(activity, settings)
        val reset = Factorio.button(activity, "Reset") {
            // Clearing the map sends every gesture back to its default keys, since a missing entry
            // falls back to gesture.default.
            padLayout.gestures.clear()
            onChange()
            padLayout.refreshDuties()
            host.close()
        }
        host.show("Touch", 520, "Close", reset) { layout ->
            Factorio.add(
                layout,
                Factorio.stack(10, 6, activity, Frame.DEEP) {
                    commands.forEach { Factorio.add(this, it) }
                    Factorio.add(this, setting(hold, "Long press after"))
                },
            )
        }
    }
}
