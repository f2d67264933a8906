/*
 * Shows a selection button that opens its options as a popup list and lets the keyboard drive that
 * list. The click listener rebuilds the rows into items on each opening, sizes the popup to the
 * room below and records it in the shared showing field. onKeyDown then moves the highlighted
 * cursor through items while the popup is up. onTouchEvent and the dismiss listener record
 * touchDown and closedAt, which the click listener compares so the tap that closed the list
 * doesn't reopen it.
 */
package app.alveria.ui.kit

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.ScrollView

/**
 * A grey FButton whose tap opens a PopupWindow list of its options right below it.
 */
class Dropdown(context: Context, private val options: List<CharSequence>, private val onSelect: (Int) -> Unit) : FButton(context, "", Tone.GREY, Arrow.NONE, 15f) {
    private var popup: PopupWindow? = null
    private val items = mutableListOf<FButton>()    // the list's entries, in option order
    private var highlighted = -1                    // keyboard cursor in the open list
    var selected = -1
        set(value) { field = value; text = options.getOrElse(value) { "" } }
    init {
        Factorio.lookLikeDropdown(this)
        setOnClickListener {
            // A press that began before the popup last closed only dismissed the list: don't reopen.
            val reopenTap = touchDown >= 0 && closedAt >= touchDown
            touchDown = -1
            if (!reopenTap) {
            val ctx = context
            val list = Factorio.column(ctx, 2)
            items.clear()
            options.forEachIndexed { i, option ->
                val item = Factorio.button(ctx, option, if (i == selected) Tone.ORANGE else Tone.GREY, size = 15f,
                    onClick = { onSelect(i); popup?.dismiss() })
                item.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                Factorio.pad(item, 14, 0)
                Factorio.add(list, item, height = 40)
                items += item
            }
            val box = ScrollView(context).apply { addView(list) }
            val panel = Factorio.stack(0, 2, ctx, Frame.PANEL) {
                Factorio.add(this, box)
            }
            // The popup is not focusable, so key events keep reaching this button's onKeyDown
            // while the list is up.
            popup = PopupWindow(panel, width, ViewGroup.LayoutParams.WRAP_CONTENT, false).apply {
                // Lists taller than the room below the dropdown are capped (at least 130dp) and scroll.
                val loc = IntArray(2); this@Dropdown.getLocationInWindow(loc)
                // Example: root height 1920, button top 1500, button height 120 and 12dp as 36px
                // leave room = 264px.
                val room = this@Dropdown.rootView.height - loc[1] - this@Dropdown.height - Factorio.dpi(ctx, 12)
                // Measuring at the button's exact width with unspecified height gives the full
                // list height to compare against room.
                panel.measure(View.MeasureSpec.makeMeasureSpec(this@Dropdown.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
                if (panel.measuredHeight > room) {
                    val roomMin = Factorio.dpi(ctx, 130)
                    // The 130dp floor wins when room is smaller, so the list can then be taller
                    // than the room below.
                    height = room.coerceAtLeast(roomMin)
                    Factorio.keepScrollBar(box)
                    // Widen by the scroll bar's padding so the entries keep the dropdown's width.
                    width = box.paddingRight + this@Dropdown.width
                    // Posted so the scroll happens after layout, once the selected row's top is
                    // known.
                    box.post {
                        if (selected in items.indices)
                            box.scrollTo(0, items[selected].top)
                    }
                }
                isOutsideTouchable = true
                setOnDismissListener {
                    closedAt = SystemClock.uptimeMillis()
                    // Another dropdown may have replaced showing meanwhile; only this popup's own
                    // entry is cleared.
                    if (showing === this) showing = null
                }
                setBackgroundDrawable(ColorDrawable(0))
                showAsDropDown(this@Dropdown, 0, Factorio.dpi(ctx, 2))
                showing = this
            }
            // Keyboard-opened lists start with the cursor on the selection (or the first row);
            // touch-opened ones show no cursor.
            highlight(if (isFocused) selected.coerceAtLeast(0) else -1)
            }
        }
    }
    /**
     * An index of -1 clears the hover on every row.
     */
    private fun highlight(index: Int) {
        highlighted = index
        items.forEachIndexed { i, item -> item.isHovered = i == index }
        // Rows not yet laid out (height 0) are not scrolled to.
        items.getOrNull(index)?.takeIf { it.height > 0 }?.also { it.requestRectangleOnScreen(
            Rect(0, 0, it.width, it.height), false) }      // view-local rect: scroll the row into view
    }
    // While the list is open it owns the keys: up/down move the cursor, confirm keys click the
    // cursor row, back/B close the list.
    override fun onKeyDown(code: Int, event: KeyEvent): Boolean {
        // With no list showing, keys get the button's normal handling.
        val menu = popup?.takeIf { it.isShowing } ?: return super.onKeyDown(code, event)
        return when (code) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_B -> { menu.dismiss(); true }
            KeyEvent.KEYCODE_DPAD_UP ->
                { highlight((highlighted - 1).coerceAtLeast(0)); true }
            KeyEvent.KEYCODE_DPAD_DOWN ->
                { highlight((highlighted + 1).coerceAtMost(items.size - 1)); true }
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> true
            // The cursor row's own click dismisses the menu; with no cursor the menu just closes.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_BUTTON_A -> {
                val item = items.getOrNull(highlighted)
                if (item != null) item.performClick() else menu.dismiss()
                true
            }
            else -> super.onKeyDown(code, event)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Remember when a press on this button began, so the click can tell whether it only closed the list.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) touchDown = event.downTime
        if (event.actionMasked == MotionEvent.ACTION_CANCEL) touchDown = -1
        return super.onTouchEvent(event)
    }
    // Down time of the current press on this button, -1 when none.
    private var touchDown = -1L
    // The moment the popup last closed.
    private var closedAt = -1L
    companion object {
        var showing: PopupWindow? = null    // the dropdown list currently on screen

        /** Closes the open list, if any; true when there was one. */
        @JvmStatic
        fun dismissOpen() = Factorio.dismissOpen()
    }
}
