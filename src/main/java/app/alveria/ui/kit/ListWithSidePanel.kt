/*
 * A function object that puts the list beside a side panel inside a given horizontal layout. The
 * list goes into a fill-viewport scroller of fixed width, and the panel takes the remaining width.
 */
package app.alveria.ui.kit

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

// Lays the list out in a scroller of the given width, with `side` filling the rest of the row.
class ListWithSidePanel(val list: SelectableList, val width: Int, val side: View) : (LinearLayout) -> Unit {
    override fun invoke(layout: LinearLayout) {
        val listView = list.view
        val scroller = ScrollView(listView.context)
        scroller.isFillViewport = true
        Factorio.keepScrollBar(scroller)
        // A view can have only one parent, so invoking this twice for the same list throws on the
        // second addView.
        scroller.addView(listView)
        Factorio.add(layout, scroller, width, -1)
        Factorio.add(layout, side, 0, -1, weight = 1f, start = 8)
    }
}
