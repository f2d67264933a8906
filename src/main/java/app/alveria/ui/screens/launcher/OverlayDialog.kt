/*
 * Builds the overlay settings panel: a style picker, one check per reading and a scaled preview.
 * Picking a style or toggling a check writes to the shared preferences first and then calls
 * refresh. refresh reads the settings back, syncs the controls and shows either the preview or the
 * off label. It then refits the preview. fit measures the overlay at unscaled size and shrinks it
 * to the preview box, and it runs on every layout of the box and after each refresh.
 */
package app.alveria.ui.screens.launcher

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import app.alveria.LauncherActivity
import app.alveria.core.stats.GpuLoad
import app.alveria.core.stats.Stat
import app.alveria.core.system.Settings
import app.alveria.ui.kit.Backdrop
import app.alveria.ui.kit.Choice
import app.alveria.ui.kit.Factorio
import app.alveria.ui.screens.game.OverlayView

import kotlin.math.min

/**
 * Picks how the in-game overlay looks and which readings it shows, with a
 * preview of the result. Every change is saved straight away, and [changed]
 * is called after each refresh.
 */
class OverlayDialog(val launcher: LauncherActivity, val changed: () -> Unit) {
    val settings = Settings(launcher)

    // set while the checks are synced to the settings, so their listeners
    // don't write back
    var refreshing = false
    /**
     * Worked out once at construction, so it stays fixed for the life of the dialog.
     */
    val gpuShared = GpuLoad.find() != null

    val preview = OverlayView(launcher, ExampleStats()).apply { anchored = false }
    val backdrop = Backdrop(launcher, 0x66000000, false)
    val off = Factorio.label(launcher, "Nothing over the game", 15f, -3555148).apply {
        gravity = Gravity.CENTER
    }

    // the backdrop with the preview centred on it, or the "off" text instead
    val previewBox = FrameLayout(launcher).apply {
        Factorio.add(this, backdrop.view as View)
        Factorio.add(this, preview, ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        Factorio.add(this, off, ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        // fit the preview to the box whenever the box is laid out
        addOnLayoutChangeListener { _, l, t, r, b, _, _, _, _ -> fit(r - l, b - t) }
    }

    val style = Choice(launcher, Settings.Overlay.entries.map { it.label }, 86) {
        val editor = settings.prefs.edit()
        editor.putString("overlayStyle", Settings.Overlay.entries[it].id)
        editor.apply()
        refresh()
    }

    /**
     * Each check writes the whole list of readings, kept in the enum's order whatever order they
     * were toggled in.
     */
    val checks = Stat.entries.associateWith { s ->
        Factorio.checkBox(launcher, false) { on ->
            if (!refreshing) {
                val now = settings.overlayStats
                // For example, with FPS and PSS on, turning FPS off gives [PSS], and turning LOAD
                // on gives [FPS, PSS, LOAD].
                val next = Stat.entries.filter { if (it == s) on else it in now }
                // at least one reading stays on
                if (next.isNotEmpty()) {
                    val editor = settings.prefs.edit()
                    editor.putString("overlayStats", next.joinToString(",") { it.id })
                    editor.apply()
                }
                // Runs even when nothing was saved, so unchecking the last reading puts its tick
                // back.
                refresh()
            }
        }
    }

    /** The dialog's body: the preview, the style picker and the reading checks. */
    fun build(layout: LinearLayout) = StyleLayout(this)(layout)

    /** One reading's row: its check, label and description. */
    fun statRow(layout: LinearLayout, stat: Stat) = StatRow(this, stat)(layout)

    fun fit(w: Int, h: Int) {
        // The box has no size before its first layout, and the layout listener calls again once it
        // does.
        if (w <= 0 || h <= 0) return
        // reset the paints to their unscaled size and measure the overlay
        val paints = preview.paints
        val density = preview.density
        paints.unit = density
        paints.line.strokeWidth = 1.5f * density
        paints.guide.strokeWidth = density
        paints.speed.textSize = 8f * density
        val width = 6f * density + preview.look.width(preview.rows, paints)
        val height = 8f * density + preview.look.height(preview.rows, paints)
        preview.scale = 0f
        // a little breathing room around the screen
        val fit = min((w - 24) / width, (h - 24) / height)
        preview.sizeTo(min(1f, fit))
    }

    fun refresh() {
        val style = settings.overlayStyle
        val stats = settings.overlayStats
        // Qualified because the local style shadows the picker.
        this@OverlayDialog.style.selected = style.ordinal
        refreshing = true
        checks.forEach { (s, c) -> c.isChecked = s in stats }
        refreshing = false
        // the GPU check is dimmed when there's no GPU load to read
        checks.getValue(Stat.GPU).alpha = if (gpuShared) 1f else .4f
        val on = style != Settings.Overlay.OFF
        Factorio.setShown(preview, on)
        Factorio.setShown(off, !on)
        if (on) {
            preview.style = style
            preview.stats = stats
            // re-measure for the new style and stats
            fit(previewBox.width, previewBox.height)
        }
        changed()
    }
}
