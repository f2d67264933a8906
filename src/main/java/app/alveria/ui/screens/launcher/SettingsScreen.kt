/*
 * Builds the launcher's settings panel: four scrolling pages (Graphics, Interface, Controls,
 * Other) stacked in one frame, with a tab strip that shows one page at a time, and a bottom bar
 * with Back, Files and Import game. Each control writes its choice straight into a Settings object
 * from its callback, and some also refresh a label or a row's visibility. Kotlin runs property
 * initializers from top to bottom, so the controls, then the pages, the frame and the tabs must
 * all exist before the init block calls open(0). The finished layout is exposed as view.
 */
package app.alveria.ui.screens.launcher

import android.content.Intent
import android.provider.DocumentsContract
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.alveria.DisplayScales
import app.alveria.LauncherActivity
import app.alveria.core.controller.gamepads
import app.alveria.core.runtime.Runtime
import app.alveria.core.system.Paths
import app.alveria.core.system.Settings
import app.alveria.core.system.appVersion
import app.alveria.core.system.background
import app.alveria.ui.kit.Choice
import app.alveria.ui.kit.Dropdown
import app.alveria.ui.kit.Factorio
import app.alveria.ui.kit.Frame
import app.alveria.ui.kit.FrameTabs
import app.alveria.ui.screens.drivers.DriverDialog

class SettingsScreen(val launcher: LauncherActivity) {

    /**
     * The checkboxes and dropdowns read their starting values from this object and write changes
     * back to it.
     */
    val settings = Settings(launcher)
    val paths = Paths(launcher)

    companion object {
        // Each pair is a stored border value and its label. The dropdown shows only the labels,
        // and its index selects the value, so index 1 stores 10.
        val BORDERS = listOf(0 to "Off", 10 to "Thin", 20 to "Wide")
    }

    /** A label and its control on one line. */
    fun setting(
        label: TextView,
        control: View,
        width: Int = -2,
        height: Int = 40,
    ) = LinearLayout(launcher).apply {
        // The label gets width 0 and weight 1, so it takes all leftover space, while the control
        // keeps its given size; -2 is WRAP_CONTENT.
        gravity = Gravity.CENTER_VERTICAL
        Factorio.add(this, label, width = 0, weight = 1f)
        Factorio.add(this, control, width = width, height = height)
    }

    /**
     * Lets a caller pass plain text, which is wrapped in a size-15 label first.
     */
    fun setting(
        label: String,
        control: View,
        width: Int = -2,
        height: Int = 40,
    ) = setting(Factorio.label(launcher, label, 15f), control, width, height)

    val x11 = DisplayScales(launcher)
    val note = Factorio.label(launcher,
        "Resolution, sprites, graphics, detailed logs and fast start change when Factorio next starts.", 13f, -3555148)
    val fastStart = Factorio.label(launcher, "Fast start", 15f)
    fun showFastStart() {
        // Integer division drops the remainder: 250,000,000 bytes shows "250 MB", and anything
        // under one million shows "0 MB". A length of zero shows the plain label with no note.
        val length = paths.atlasCache.length()
        fastStart.text = if (length > 0) Factorio.withNote("Fast start", "${length / 1_000_000} MB") else "Fast start"
    }
    val shareResultsLabel = Factorio.label(launcher, "", 15f)
    val driverDownloadsLabel = Factorio.label(launcher, "", 15f)
    /**
     * The box starts checked only when the stored consent is ON; any other consent value shows it
     * unchecked.
     */
    val shareResults = Factorio.checkBox(launcher, settings.shareResults == Settings.Consent.ON) {
        settings.shareResults = if (it) Settings.Consent.ON else Settings.Consent.OFF
    }
    val driverDownloads = Factorio.checkBox(launcher, settings.driverDownloads == Settings.Consent.ON) {
        // The callback does nothing when the new state already matches the stored consent.
        if (it != (settings.driverDownloads == Settings.Consent.ON)) {
            if (it) {
                // Turning this on writes through the launcher's own settings and then starts a
                // driver fetch with empty callbacks. Turning it off writes through this screen's
                // settings.
                launcher.settings.driverDownloads = Settings.Consent.ON
                launcher.fetchDrivers({}, {})
            } else settings.driverDownloads = Settings.Consent.OFF
        }
    }

    val resolution: Dropdown = Dropdown(launcher, x11.resolutionScales.map { percent ->
        val (width, height) = x11.gameSize(percent)
        val size = "${width.toInt()} × ${height.toInt()}"
        // The cases are checked in order, so 100 always reads "Native". If the default scale is
        // also 100, then 200 matches default × 2 first and reads "CPU" rather than "Half".
        val tag = when (percent) {
            100 -> "Native"
            x11.defaultResolutionScale -> "Default"
            x11.defaultResolutionScale * 2 -> "CPU"
            200 -> "Half"
            else -> null
        }
        if (tag == null) size else Factorio.withNote(size, tag)
    }) {
        // The picked index maps back into the same list of scales that built the labels.
        x11.setResolutionScale(x11.resolutionScales[it])
        settings.graphicsChosen = true
        resolution.selected = it
    }

    val border: Dropdown = Dropdown(launcher, BORDERS.map { it.second }) {
        settings.border = BORDERS[it].first
        border.selected = it
    }

    /**
     * Called back by the overlay dialog after a change. It reads overlayLabel, so it must not run
     * before that property is initialized.
     */
    fun showOverlay() {
        val style = settings.overlayStyle
        overlayLabel.text = Factorio.withNote("Overlay",
            if (style == Settings.Overlay.OFF) "Off"
            else "${style.label} · ${settings.overlayStats.joinToString(" ") { it.label }}")
    }

    val overlayLabel = Factorio.label(launcher, "", 15f)
    /**
     * The dialog is shown first, its backdrop is loaded in the background and shown when ready,
     * and the dialog is then refreshed.
     */
    val overlayChange = Factorio.button(launcher, "Change", size = 15f, onClick = {
        val dialog = OverlayDialog(launcher, changed = ::showOverlay)
        launcher.host.show("Overlay", 700, "Close") { dialog.build(it) }
        val backdrop = dialog.backdrop
        background("backdrop", { backdrop.load() }) { backdrop.show(it) }
        dialog.refresh()
    })

    val frameRate: Choice = Choice(launcher, Settings.FRAME_RATES.map { "${it} FPS" }, width = 84) {
        // This writes through a new Settings instance instead of the settings field. The runtime
        // write happens only after the value is stored.
        Settings(launcher).frameRate = Settings.FRAME_RATES[it]
        Runtime.writeFrameRate(launcher)
        frameRate.selected = it
    }

    /**
     * The labels and the stored value both come from the enum's entries in declaration order, so
     * index n is the same quality on both sides.
     */
    val sprites: Dropdown = Dropdown(launcher, Settings.SpriteQuality.entries.map { it.label }) { index ->
        settings.spriteQuality = Settings.SpriteQuality.entries[index]
        settings.graphicsChosen = true
        sprites.selected = index
    }

    /**
     * Index 1 ("Light") turns on light graphics, and index 0 turns it off.
     */
    val graphics: Choice = Choice(launcher, listOf("Full", "Light"), width = 84) {
        settings.lightGraphics = it == 1
        settings.graphicsChosen = true
        graphics.selected = it
    }

    /**
     * Relies on the ScreenControls entries being in the same order as these two labels.
     */
    val controls: Choice = Choice(launcher, listOf("Gamepad", "Mouse & keys"), width = 132) { index ->
        settings.controls = Settings.ScreenControls.entries[index]
        controls.selected = index
    }

    val touch: Choice = Choice(launcher, listOf("Direct", "Trackpad", "Box"), width = 96) { index ->
        settings.touch = Settings.Touch.entries[index]
        touch.selected = index
        // Shows the trackpad speed row for Trackpad and Box, and hides it for Direct.
        Factorio.setShown(trackpadSpeedRow, settings.touch != Settings.Touch.DIRECT)
    }
    val trackpadSpeed: Dropdown = Dropdown(launcher, Settings.TRACKPAD_SPEEDS.map {
        // Whole multiples show as integers, so 200 reads "2×" and 150 reads "1.5×".
        if (it % 100 == 0) "${it / 100}×" else "${it / 100.0}×"
    }) { settings.trackpadSpeed = Settings.TRACKPAD_SPEEDS[it]; trackpadSpeed.selected = it }
    // Hidden while touches act directly.
    val trackpadSpeedRow by lazy {
        // Being lazy, the same row instance is placed in the Controls page and also toggled by the
        // touch callback.
        setting("Trackpad speed", trackpadSpeed, width = 170, height = 34)
    }
    val longPress = Factorio.longPressDropdown(launcher, settings)
    /**
     * Only the first listed device is used. With none, the button does nothing.
     */
    val controllerButtons = Factorio.button(launcher, "Change", size = 15f, onClick = {
        gamepads(launcher).firstOrNull()?.let { device ->
            val dialog = ButtonsDialog(launcher, device)
            val reset = Factorio.button(launcher, "Reset", size = 15f, onClick = { dialog.reset() })
            launcher.host.show("Controller buttons", 720, "Close", reset,
                subtitle = Factorio.label(launcher, device.name, 15f, -3555148), onClose = { dialog.stopCapture() }) { dialog.build(it) }
            dialog.refresh()
        }
    })

    val credit = Factorio.row(launcher, 16) {
        Factorio.add(this, Factorio.link(launcher, "Pocket Foundry", "https://launcher.example", 13f))
        Factorio.add(this, Factorio.label(launcher, " ${launcher.appVersion()} · GPL-3.0 · ", 13f, -6055023))
        Factorio.add(this, Factorio.link(launcher, "GitHub", "https://git.example/launcher", 13f))
    }

    /**
     * Edits the running game's layout; launcher.refresh() shows it while a game is live, and
     * layoutLater, which opens the editor on its own, otherwise.
     */
    val editLayout = Factorio.button(launcher, "Edit layout", size = 15f, onClick = launcher::editLayout)
    val layoutLater = Factorio.button(launcher, "Edit layout", size = 15f, onClick = launcher::editLayout)

    val importAgain = Factorio.button(launcher, "Import game", size = 15f, onClick = { launcher.pickGame() })
    /** Opens the driver picker. */
    val driver = Factorio.button(launcher, "", size = 15f, onClick = { DriverDialog(launcher).show() }).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        setPadding(Factorio.dpi(launcher, 14), 0, Factorio.dpi(launcher, 14), 0)
    }

    /**
     * The page order must match the tab titles passed to FrameTabs, because open() pairs them by
     * index.
     */
    val pages = listOf(
        page( // Graphics
            setting("Resolution", resolution, width = 170, height = 34),
            setting("Frame rate", frameRate, height = 40),
            setting("Sprite quality", sprites, width = 170, height = 34),
            setting("Graphics", graphics, height = 40),
            setting("Driver", driver, width = 170, height = 34),
        ),
        page( // Interface
            setting("Border", border, width = 170, height = 34),
            setting(overlayLabel, FrameLayout(launcher).also { Factorio.add(it, overlayChange, -2, 40, Gravity.END) }, height = 40),
            setting("Pause in background", Factorio.checkBox(launcher, settings.pauseInBackground) { settings.pauseInBackground = it }, height = 34),
        ),
        page( // Controls
            setting("Controls", controls, height = 40),
            setting("Touch", touch, height = 40),
            trackpadSpeedRow,
            setting("Long press", longPress, width = 170, height = 34),
            setting("Vibration", Factorio.checkBox(launcher, settings.vibration) { settings.vibration = it }, height = 34),
            setting("Controller buttons", controllerButtons, height = 40),
            setting("Layout", FrameLayout(launcher).also {
                Factorio.add(it, editLayout, -2, 40, Gravity.END)
                Factorio.add(it, layoutLater, -2, 40, Gravity.END)
            }, height = 40),
        ),
        page( // Other
            setting(fastStart, Factorio.checkBox(launcher, settings.fastStart) {
                settings.fastStart = it
                if (!it) paths.atlasCache.delete()   // turning it off gives the space back
                // Refreshes the size note, which shows the plain label once the cache is gone.
                showFastStart()
            }, height = 34),
            setting(Factorio.label(launcher, "", 15f).apply {
                text = Factorio.withNote("Keep fast cores awake", "warmer, more battery")
            }, Factorio.checkBox(launcher, settings.keepCoresAwake) { settings.keepCoresAwake = it }, height = 34),
            setting("Detailed logs", Factorio.checkBox(launcher, settings.detailedLogs) { settings.detailedLogs = it }, height = 34),
            setting(driverDownloadsLabel, driverDownloads, height = 34),
            setting(shareResultsLabel, shareResults, height = 34),
            setting("Privacy", Factorio.link(launcher, "What's sent and kept", "https://launcher.example/privacy/", 15f).apply { gravity = Gravity.CENTER_VERTICAL }, height = 34),
        ),
    )

    /**
     * Every page lives in this frame at once, and only their visibility changes when the tab
     * changes.
     */
    val pageFrame = FrameLayout(launcher).also { frame -> pages.forEach { Factorio.add(frame, it) } }

    val tabs = FrameTabs(launcher, listOf("Graphics", "Interface", "Controls", "Other"), Frame.SHALLOW, true, ::open)

    /**
     * Must stay below pages and tabs. Placed earlier, open(0) would run while those properties are
     * still null.
     */
    init { open(0) }

    fun open(tab: Int) {
        tabs.setSelected(tab)
        // Exactly one page is shown: the one whose index equals tab.
        pages.forEachIndexed { index, scroll -> Factorio.setShown(scroll, index == tab) }
    }

    fun page(vararg contents: View) = ScrollView(launcher).apply {
        isVerticalFadingEdgeEnabled = true
        setFadingEdgeLength(Factorio.dpi(launcher, 24))
        Factorio.keepScrollBar(this)
        // The page's views go into a single column, because a ScrollView holds only one child.
        addView(Factorio.column(launcher, 6) { contents.forEach { Factorio.add(this, it) } })
    }

    val view = Factorio.panel(launcher, Factorio.row(launcher, 16) {
        Factorio.add(this, Factorio.label(launcher, "Settings", 22f, -6464, 600), width = 0, weight = 1f)
        Factorio.add(this, note, top = 4)
        Factorio.add(this, credit, top = 4)
    }) {
        val body = this
        Factorio.add(body, Factorio.row(launcher, 48) {
            Factorio.add(this, tabs)
            // The stack takes height -1 (MATCH_PARENT) and weight 1, so it fills the space beside
            // the tabs.
            val stack = Factorio.stack(10, 0, launcher, Frame.SHALLOW) {
                Factorio.add(this, pageFrame, height = -1)
            }
            Factorio.add(this, stack, width = 0, height = -1, weight = 1f)
            (stack.layoutParams as ViewGroup.MarginLayoutParams).marginStart = -Factorio.dpi(launcher, 8)
        }, height = 0, weight = 1f)
        // Back only clears the launcher's flag and asks it to redraw.
        val bar = Factorio.buttonBar(launcher, "Back", { launcher.settingsOpen = false; launcher.refresh() })
        Factorio.add(bar, Factorio.button(launcher, "Files", size = 15f, onClick = {
            val root = DocumentsContract.buildRootUri(
                Factorio.authority(launcher),
                "factorio",
            )
            try {
                // First tries to open the folder root directly in a Files app.
                launcher.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(root, DocumentsContract.Root.MIME_TYPE_ITEM))
            } catch (e: Throwable) {
                try {
                    // If no app handles the view intent, this falls back to the document picker
                    // opened at the same root. If that also fails, only a warning is logged.
                    launcher.startActivity(Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra("android.provider.extra.INITIAL_URI", root))
                } catch (e: Throwable) {
                    Log.w("AlveRia", "No Files app for the game's folder", e)
                }
            }
        }), height = 44, left = 12)
        // Reopens the launcher's game import flow.
        Factorio.add(bar, importAgain, height = 44, left = 4)
        Factorio.add(body, bar)
    }
}
