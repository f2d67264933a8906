/*
 * The UI kit's shared builders (rows, columns, framed stacks, panels, labels, buttons), the
 * density and font helpers, the easing and shape helpers of the stage, and the facade that the
 * screens call as Factorio.x(receiver, ...). Groups that belong elsewhere (game files, CPU files,
 * layout JSON, audio, overlay drawing) live in their own packages and are forwarded from here.
 * The names that files import one by one stand at the end as top-level functions.
 */
package app.alveria.ui.kit

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback

import app.alveria.core.controller.PadAxis
import app.alveria.core.drivers.DriverImport
import app.alveria.core.drivers.Drivers
import app.alveria.core.game.read
import app.alveria.core.runtime.play
import app.alveria.core.stats.Cores
import app.alveria.core.stats.StatsSampler.Row
import app.alveria.core.system.Http
import app.alveria.core.system.Paths
import app.alveria.core.system.Settings
import app.alveria.ui.controller.Control
import app.alveria.ui.controller.Gesture
import app.alveria.ui.controller.Kind
import app.alveria.ui.controller.LayoutJson
import app.alveria.ui.controller.Spot
import app.alveria.ui.controller.Tool
import app.alveria.ui.controller.read
import app.alveria.ui.controller.write
import app.alveria.ui.screens.drivers.DriverState
import app.alveria.ui.screens.game.OverlayPaints
import app.alveria.ui.screens.game.drawGraph
import app.alveria.ui.screens.game.text

import dev.alveria.R

import java.io.DataInputStream
import java.io.File
import java.io.FileNotFoundException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the kit's builders as JVM-static members so screens can call Factorio.x(receiver, ...).
 * Sizes passed to the builders are in dp and go through dpi, so the same numbers give the same
 * physical size on every screen density. The top-level functions at the end only forward here.
 */
object Factorio {
    // The GUI sheet is looked up once; a missing one stays null.
    @JvmField var read = false
    @JvmField var sheet: GuiSheet? = null

    // A given margin puts the same margin on every side.
    @JvmStatic
    fun add(layout: FrameLayout, view: View, width: Int = -1, height: Int = -1, gravity: Int = -1, left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0, margin: Int = 0): Unit {
        val context = layout.context
        // Only positive sizes are converted from dp. Zero and the negative LayoutParams sizes (-1
        // match parent, -2 wrap content) pass through untouched. For example, width 44 at density
        // 2.75 becomes 121 px, while width -1 stays -1.
        val params = FrameLayout.LayoutParams(if (width > 0) dpi(context, width) else width, if (height > 0) dpi(context, height) else height, gravity)
        params.setMargins(dpi(context, left), dpi(context, top), dpi(context, right), dpi(context, bottom))
        // Runs after the per-side margins and replaces them: margin 8 at density 2 gives 16 px on
        // all four sides, and any left or top given alongside it is discarded.
        if (margin != 0) dpi(context, margin).let { params.setMargins(it, it, it, it) }
        layout.addView(view, params)
    }

    // The margins also go by their LayoutParams names. start is a relative margin, set only when
    // given: a set one overrides left.
    @JvmStatic
    fun add(layout: LinearLayout, view: View, width: Int = if (layout.orientation == LinearLayout.VERTICAL) -1 else -2, height: Int = -2, gravity: Int = -1, weight: Float = 0F, left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0, start: Int = 0,
            leftMargin: Int = left, topMargin: Int = top, marginTop: Int = topMargin, bottomMargin: Int = bottom, marginStart: Int = start): Unit {
        val context = layout.context
        // The weight only takes effect along the layout's orientation. spacer relies on this,
        // passing width 0 and weight 1 so that the view soaks up the leftover width of a row.
        val params = LinearLayout.LayoutParams(if (width > 0) dpi(context, width) else width, if (height > 0) dpi(context, height) else height, weight)
        params.gravity = gravity
        // top reaches this line only through its aliases (topMargin, then marginTop), and left
        // only through leftMargin. Giving an alias therefore wins over the short name.
        params.setMargins(dpi(context, leftMargin), dpi(context, marginTop), dpi(context, right), dpi(context, bottomMargin))
        if (marginStart != 0) params.marginStart = dpi(context, marginStart)
        layout.addView(view, params)
    }

    /**
     * Built from the running package name, so each package id gets its own string.
     */
    @JvmStatic
    fun authority(context: Context): String = context.packageName + ".files"

    // textSize and action are the other names of size and onClick.
    @JvmStatic
    fun button(context: Context, text: CharSequence, tone: Tone = Tone.GREY, icon: Arrow = Arrow.NONE, size: Float = 16F, textSize: Float = size, onClick: () -> Unit = {}, action: () -> Unit = onClick): FButton =
        FButton(context, text, tone, icon, textSize).apply { setOnClickListener { action() } }

    /**
     * The 16 is the row's gravity argument, not a gap. The title button comes first and the spacer
     * takes the free width. The extra buttons therefore sit at the end of the row.
     */
    @JvmStatic
    fun buttonBar(context: Context, title: String, onBack: () -> Unit, vararg buttons: View): LinearLayout =
        row(context, 16) {
            add(this, button(context, title, onClick = onBack))
            spacer(this)
            for (button in buttons) add(this, button)
        }

    /** The given buttons side by side, 44dp high with 8dp between them. */
    @JvmStatic
    fun buttonRow(context: Context, vararg buttons: View): LinearLayout =
        row(context, Gravity.CENTER_VERTICAL) {
            // Only buttons after the first get the 8dp left margin, so the row starts flush with
            // its parent.
            buttons.forEachIndexed { at, button -> add(this, button, height = 44, left = if (at > 0) 8 else 0) }
        }

    @JvmStatic
    fun checkBox(context: Context, checked: Boolean, onToggle: (Boolean) -> Unit): CheckBox =
        CheckBox(context).apply {
            // The kit's CheckDrawable replaces the platform box, and the background is cleared so
            // that nothing else is drawn behind it.
            buttonDrawable = CheckDrawable(context)
            background = null
            isChecked = checked
            // Attached after isChecked is set, so the initial state does not call onToggle. Only
            // later changes do.
            setOnCheckedChangeListener { _, checked -> onToggle(checked) }
        }

    @JvmStatic
    fun column(context: Context, gap: Int = 0, content: LinearLayout.() -> Unit = {}): LinearLayout =
        LinearLayout(context).apply {
            // The gap is built from empty dividers of gap dp height, and only between children
            // (SHOW_DIVIDER_MIDDLE). There is no gap above the first child or below the last, and
            // gap 0 gives zero-height dividers.
            orientation = LinearLayout.VERTICAL
            showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            dividerDrawable = GradientDrawable().apply { setSize(0, dpi(context, gap)) }
            content()
        }

    /**
     * A fixed 56 start plus 136 per column: index 0 gives 56, index 1 gives 192, index 2 gives
     * 328.
     */
    @JvmStatic
    fun columnX(index: Int): Float = 56F + index.toFloat() * 136F

    /** Puts [text] on the clipboard under [label]. */
    @JvmStatic
    fun copy(label: String, text: CharSequence, context: Context) {
        // When the clipboard service is unavailable, the safe call skips the copy without any
        // error.
        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    /** The CPU time (user plus system ticks) in the fields of a /proc stat line, or null when unreadable. */
    @JvmStatic
    fun cpuTicks(fields: List<String>): Long? {
        // Fields are counted from zero. A list shorter than 13 entries, or a non-numeric entry,
        // returns null instead of throwing. For example, "120" and "30" give 150.
        val cpu = fields.getOrNull(11)?.toLongOrNull() ?: return null
        val system = fields.getOrNull(12)?.toLongOrNull() ?: return null
        return cpu + system
    }

    /**
     * A dash of on followed by a gap of off, repeated, starting at phase 0.
     */
    @JvmStatic
    fun dashes(on: Float, off: Float): DashPathEffect = DashPathEffect(floatArrayOf(on, off), 0F)

    @JvmStatic
    fun dismissOpen(): Boolean {
        // Only the dropdown recorded in Dropdown.showing is considered, and only while it is still
        // on screen. The false result tells the caller that nothing was closed.
        val menu = Dropdown.showing?.takeIf { it.isShowing } ?: return false
        menu.dismiss()
        return true
    }

    /**
     * Keeps the fraction, unlike dpi. For example, 3 at density 2.625 gives 7.875 here, while dpi
     * rounds it to 8.
     */
    @JvmStatic
    fun dp(context: Context, value: Float): Float = value * context.resources.displayMetrics.density

    @JvmStatic
    fun dpi(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun drawGraph(paints: OverlayPaints, canvas: Canvas, row: Row, left: Float, top: Float, right: Float, bottom: Float) =
        paints.drawGraph(canvas, row, left, top, right, bottom)

    /**
     * A quadratic ease that starts fast and slows to a stop. Input is clamped to 0..1, so 0.5
     * gives 0.75 and 2 gives 1.
     */
    @JvmStatic
    fun easeOut(t: Float): Float {
        val x = t.coerceIn(0F, 1F)
        return 1F - (1F - x) * (1F - x)
    }

    @Suppress("DEPRECATION")
    @JvmStatic
    fun edgeToEdge(activity: Activity) {
        val window = activity.window
        // On Android 11 and later, the window is told not to fit system windows and the method
        // returns there. Older releases fall through to the deprecated layout flags below, which
        // lay the content out behind the bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return window.setDecorFitsSystemWindows(false)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    /**
     * Builds a circle of radius width, then squeezes it vertically by height/width about the
     * centre. With width 100 and height 50, the y scale is 0.5, giving an ellipse 100 across and
     * 50 tall as radii. CLAMP extends the last colour beyond the edge.
     */
    @JvmStatic
    fun elliptical(centerX: Float, centerY: Float, width: Float, height: Float, colors: IntArray, stops: FloatArray): RadialGradient =
        RadialGradient(centerX, centerY, width, colors, stops, Shader.TileMode.CLAMP).apply {
            setLocalMatrix(Matrix().apply { setScale(1F, height / width, centerX, centerY) })
        }

    @JvmStatic
    fun fastCores(): IntArray = app.alveria.core.system.fastCores()

    @JvmStatic
    fun font(context: Context, weight: Int): Typeface = context.resources.getFont(
        when (weight) {
            // Only 600 and 700 pick heavier faces. Every other weight, such as 400 or 500, falls
            // to regular.
            600 -> R.font.titillium_web_semibold
            700 -> R.font.titillium_web_bold
            else -> R.font.titillium_web_regular
        }
    )

    @JvmStatic
    fun gear(centerX: Float, centerY: Float, outer: Float, root: Float, teeth: Int): Path {
        val path = Path()
        // Each tooth takes four evenly spaced points: root, tip, tip and root. Eight teeth give 32
        // points, 11.25 degrees apart.
        val points = teeth * 4
        for (index in 0 until points) {
            val angle = Math.PI * 2 * index / points
            // Of every four points, the middle two sit on a tooth's tip.
            val radius = (if (index % 4 == 1 || index % 4 == 2) outer else root).toDouble()
            val x = (cos(angle) * radius + centerX).toFloat()
            val y = (sin(angle) * radius + centerY).toFloat()
            // Point 0 starts the outline and close() joins the last point back to it, so the root
            // between the last tooth and the first is drawn too.
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        return path.apply { close() }
    }

    @JvmStatic
    fun get(context: Context): GuiSheet? {
        // The sheet is loaded lazily on the first call, and the result (the sheet or null) is
        // cached for every later call.
        if (!read) {
            read = true
            sheet = runCatching { GuiSheet(Paths(context).coreGraphics) }
                .onFailure { if (it !is FileNotFoundException) Log.w("AlveRia", "Factorio's GUI sprites unusable, drawing the look instead", it) }
                .getOrNull()
        }
        return sheet
    }

    @JvmStatic
    fun groove(context: Context): View = View(context).apply {
        // The second, opaque layer is inset 1dp from the bottom, so a 1dp strip of the translucent
        // first layer shows under it. At the 3dp height used by panel, this gives a 2dp dark band
        // over a 1dp light line.
        background = LayerDrawable(arrayOf(ColorDrawable(0x10FFFFFF), ColorDrawable(0xFF2E2623.toInt()))).apply { setLayerInsetBottom(1, dpi(context, 1)) }
    }

    @Suppress("DEPRECATION")
    @JvmStatic
    fun immersive(activity: Activity) {
        val window = activity.window
        // Before Android 11, the hide flags are OR-ed into the existing visibility flags, so the
        // edgeToEdge layout flags survive. It returns before the newer path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; return
        }
        window.insetsController?.run {
            hide(WindowInsets.Type.systemBars())
            // The hidden bars come back only while the user swipes from an edge, then hide again.
            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_SWIPE
        }
    }

    /** Whether the app's files hold [driver]: the app's own and imported drivers always count. */
    @JvmStatic
    fun isDownloaded(paths: Paths, driver: Drivers.Driver): Boolean =
        driver.origin != Drivers.Origin.CATALOG || DriverImport.downloaded(paths, driver.id) != null

    /**
     * Only stick kinds whose X axis is the pad's RIGHT_X count. Buttons and left sticks give
     * false.
     */
    @JvmStatic
    fun isRightStick(kind: Kind): Boolean = kind is Kind.Stick && kind.axisX == PadAxis.RIGHT_X

    @JvmStatic
    fun keepScrollBar(scroll: ScrollView): Unit {
        val context = scroll.context
        // The bar never fades. SCROLLBARS_OUTSIDE_OVERLAY draws it in the padding area, and the
        // 10dp right padding set next is the room it is drawn in.
        scroll.isScrollbarFadingEnabled = false
        scroll.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        scroll.setPadding(scroll.paddingLeft, scroll.paddingTop, dpi(context, 10), scroll.paddingBottom)
        scroll.scrollBarSize = dpi(context, 4)
        scroll.verticalScrollbarThumbDrawable = GradientDrawable().apply {
            setColor(0xFFA39B91.toInt())
            cornerRadius = dpi(context, 2).toFloat()
        }
    }

    @JvmStatic
    fun label(context: Context, text: CharSequence, size: Float, color: Int = -1, weight: Int = 400): TextView =
        TextView(context).apply {
            setText(text)
            textSize = size
            setTextColor(color)
            typeface = font(context, weight)
            // Drops the font's extra top and bottom padding, so the label's height is closer to
            // the glyphs. This matters for the tight rows built elsewhere.
            includeFontPadding = false
        }

    @JvmStatic
    fun link(context: Context, text: CharSequence, url: String, size: Float): TextView =
        label(context, text, size, -8533267).apply {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            // The first state set matches a focused view. The empty set matches everything else,
            // so the normal colour equals the one passed to label above.
            setTextColor(ColorStateList(arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()), intArrayOf(-1986198, -8533267)))
            // Opens the url with a plain ACTION_VIEW intent, so whichever app handles that link
            // shows it.
            setOnClickListener { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }

    /** A row in [layout]: the list in a scroller [listWidth] wide, with [details] taking the rest. */
    @JvmStatic
    fun listAndDetails(layout: LinearLayout, list: SelectableList, listWidth: Int, details: View, detailsWidth: Int) =
        add(layout, LinearLayout(layout.context).also { ListWithSidePanel(list, listWidth, details)(it) })

    /** A dropdown of the long-press times, storing the one picked. */
    @JvmStatic
    fun longPressDropdown(context: Context, settings: Settings): Dropdown {
        val times = Settings.LONG_PRESSES
        // lateinit lets the pick callback refer to the dropdown that is still being constructed.
        // The callback stores the chosen time and then marks its index selected.
        lateinit var dropdown: Dropdown
        dropdown = Dropdown(context, times.map { Http.longPressName(it) }) {
            settings.longPress = times[it]
            dropdown.selected = it
        }
        // indexOf gives -1 when the stored long-press time is not one of Settings.LONG_PRESSES.
        dropdown.selected = times.indexOf(settings.longPress)
        return dropdown
    }

    /** Gives a button the dropdown's caret, with room for it on the right. */
    @JvmStatic
    fun lookLikeDropdown(button: FButton) {
        button.caret = true
        button.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        // Keeps the left padding, zeroes top and bottom, and reserves 28dp on the right, where the
        // caret is drawn.
        button.setPadding(button.paddingLeft, 0, dpi(button.context, 28), 0)
    }

    /** A heading, the text under it (if any) and any further views, added to [into]. */
    @JvmStatic
    fun message(into: LinearLayout, title: CharSequence, body: CharSequence?, vararg extra: View?) {
        val context = into.context
        add(into, label(context, title, 16F, weight = 600))
        // A null body adds nothing, so a message can be just a heading.
        if (body != null) add(into, label(context, body, 14F, -3555148))
        // Null extras are skipped, which lets callers pass optional views inline.
        for (view in extra) if (view != null) add(into, view)
    }

    /** What a driver's badge says against the [chosen] one, with its face and ink colours. */
    @JvmStatic
    fun of(context: Context, paths: Paths, driver: Drivers.Driver, chosen: String): DriverState = when {
        // The order of the branches decides the badge. The chosen driver reads "In use" even when
        // its last run failed. A failed or unstarted driver reads "Failed" before download state
        // is checked. Only after both does a catalog driver that is not on disk read "Try" or
        // "Download".
        driver.id == chosen -> DriverState(Tone.GREEN.face, -16777216, "In use")
        Drivers.outcome(context, driver.id).let { it == Drivers.Outcome.FAILED || it == Drivers.Outcome.DIDNT_START } ->
            DriverState(Tone.RED.face, -16777216, "Failed")
        !isDownloaded(paths, driver) -> DriverState(0xFF3A3A3A.toInt(), -3555148, if (Drivers.toTry(driver)) "Try" else "Download")
        else -> DriverState(Tone.GREY.face, -16777216, "Ready")
    }

    /** Runs [handler] on Back while [activity] is shown. */
    @JvmStatic
    fun onBack(activity: ComponentActivity, handler: () -> Unit) {
        // The callback is enabled from the start and is tied to the activity's lifecycle, so the
        // dispatcher drops it when the activity is destroyed.
        activity.onBackPressedDispatcher.addCallback(activity, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = handler()
        })
    }

    @JvmStatic
    fun ofThisPhone(): Cores = app.alveria.core.system.ofThisPhone()

    @JvmStatic
    fun pad(view: View, horizontal: Int, vertical: Int) =
        view.setPadding(dpi(view.context, horizontal), dpi(view.context, vertical), dpi(view.context, horizontal), dpi(view.context, vertical))

    @JvmStatic
    fun panel(context: Context, heading: View, content: LinearLayout.() -> Unit): LinearLayout =
        stack(8, 10, context, Frame.PANEL) {
            add(this, heading)
            // The groove comes between the heading and the content, which content() then appends.
            add(this, groove(context), height = 3)
            content()
        }

    @JvmStatic
    fun panel(context: Context, heading: String, content: LinearLayout.() -> Unit): LinearLayout =
        panel(context, label(context, heading, 22F, -6464, 600), content)

    /** The frame rate at [point] (0.5 is the median) of an ascending list, rounded; 0 when it is empty. */
    @JvmStatic
    fun percentile(sorted: List<Float>, point: Double): Int =
        if (sorted.isEmpty()) 0 else sorted[((sorted.size - 1) * point).roundToInt()].roundToInt()

    @JvmStatic
    fun play(stream: DataInputStream) = stream.play()

    /** The debug.env overrides for [requirement]. */
    @JvmStatic
    fun read(context: Context, requirement: String): Map<String, String> = context.read(requirement)

    @JvmStatic
    fun read(json: JSONObject, controls: List<Control>): LayoutJson = json.read(controls)

    /** The layout's look: opacity, hidden flag and where and how large its counter is drawn. */
    @JvmStatic
    fun readLook(json: JSONObject, defaultOpacity: Float): LayoutJson.Look {
        // A missing counter array gives a null Spot. Otherwise its first two numbers are x and y.
        val counter = json.optJSONArray("counter")?.let { Spot(it.getDouble(0).toFloat(), it.getDouble(1).toFloat()) }
        // Missing keys fall back: opacity to defaultOpacity, hidden to false, counterScale to 1.
        return LayoutJson.Look(json.optDouble("opacity", defaultOpacity.toDouble()).toFloat(), json.optBoolean("hidden"), counter, json.optDouble("counterScale", 1.0).toFloat())
    }

    /**
     * Reads the keys mode's sets, own set titles and gesture overrides; a set not loaded yet comes
     * from [catalogKeys]. Nothing changes until the returned step runs.
     */
    @JvmStatic
    fun readSets(json: JSONObject, sets: LinkedHashMap<String, ArrayList<Control>>, ownTitles: LinkedHashMap<String, String>, gestures: HashMap<Gesture, IntArray>, catalogKeys: (String) -> ArrayList<Control>): () -> Unit {
        // Missing sections read as empty. With no "own sets" or "gestures", the returned step
        // still clears ownTitles and gestures.
        val saved = json.optJSONObject("sets") ?: JSONObject()
        val titles = json.optJSONArray("own sets") ?: JSONArray()
        val played = json.optJSONObject("gestures") ?: JSONObject()
        // All parsing happens here, before anything is changed. A set missing from sets is built
        // by catalogKeys, and each saved set is read against its control list. A JSON error
        // therefore throws before sets, ownTitles or gestures are touched.
        val layouts = saved.keys().asSequence().associateWith { key -> (sets[key] ?: catalogKeys(key)).let { it to saved.getJSONObject(key).read(it) } }
        val named = (0 until titles.length()).map { titles.getJSONObject(it) }.associate { it.getString("key") to it.getString("title") }
        // Only gestures whose id appears in the JSON are kept, each with its array of key codes.
        val moved = Gesture.entries.filter { played.has(it.id) }.associateWith { gesture -> played.getJSONArray(gesture.id).let { keys -> IntArray(keys.length()) { keys.getInt(it) } } }
        return {
            // Only the sets named in the JSON are replaced, and each one's read result is invoked.
            // Sets that are not saved keep their current controls.
            for ((key, layout) in layouts) {
                sets[key] = layout.first
                layout.second()
            }
            // Titles and gestures are replaced wholesale rather than merged.
            ownTitles.clear()
            ownTitles.putAll(named)
            gestures.clear()
            gestures.putAll(moved)
        }
    }

    @JvmStatic
    fun row(context: Context, gravity: Int, content: LinearLayout.() -> Unit): LinearLayout =
        LinearLayout(context).apply { setGravity(gravity); content() }

    @JvmStatic
    fun savedAgo(file: File, abbreviated: Boolean): CharSequence {
        val now = System.currentTimeMillis()
        return if (abbreviated)
            // Times closer than a minute are reported at minute resolution. The abbreviated form
            // shortens the unit words with FORMAT_ABBREV_ALL.
            DateUtils.getRelativeTimeSpanString(file.lastModified(), now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL)
        else
            DateUtils.getRelativeTimeSpanString(file.lastModified(), now, DateUtils.MINUTE_IN_MILLIS)
    }

    /** Shows [text] on the status line, in red when it tells of an error. */
    @JvmStatic
    fun say(status: TextView, text: CharSequence, error: Boolean) {
        status.text = text
        // Error and normal text differ only in colour.
        status.setTextColor(if (error) 0xFFFF6B6B.toInt() else 0xFFC9C0B4.toInt())
        // A hidden status line is made visible by every message.
        setShown(status, true)
    }

    @JvmStatic
    fun scaleUi(activity: Activity, context: Context): Unit {
        // Shrinks the density to 85% of the context's current value, so 440 dpi becomes 374. An
        // override configuration has to be applied before the activity's resources are first used.
        activity.applyOverrideConfiguration(Configuration().apply { fontScale = 0F; densityDpi = (context.resources.configuration.densityDpi * 0.85F).roundToInt() })
    }

    @JvmStatic
    fun setShown(view: View, shown: Boolean) {
        // GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
        view.visibility = if (shown) View.VISIBLE else View.GONE
    }

    @JvmStatic
    fun smooth(t: Float): Float {
        val x = t.coerceIn(0F, 1F)
        // The smoothstep curve, flat at both ends. Input is clamped to 0..1, so 0.25 gives 0.15625
        // and 0.5 gives 0.5.
        return x * x * (3F - 2F * x)
    }

    /** The shown controls in screen pixels, as [pixels] gives them, keyed by id. */
    @JvmStatic
    fun snapshot(controls: List<Control>, pixels: (Control) -> IntArray): JSONObject = JSONObject().also { json ->
        for (control in controls) if (control.shown) json.put(control.id, JSONArray(pixels(control).toList()))
    }

    @JvmStatic
    fun spacer(layout: LinearLayout): View = View(layout.context).also { add(layout, it, width = 0, height = 0, weight = 1F) }

    /**
     * padding applies to all four sides and gap goes between children. The framed background is
     * set before body runs.
     */
    @JvmStatic
    fun stack(padding: Int = 0, gap: Int = 0, context: Context, frame: Frame, body: LinearLayout.() -> Unit = {}): LinearLayout =
        column(context, gap) {
            background = FramedDrawable(context, frame)
            pad(this, padding, padding)
            body()
        }

    @JvmStatic
    fun text(row: Row): String = row.text()

    /** A text field in the kit's font. */
    @JvmStatic
    fun textField(context: Context, hint: CharSequence = "", size: Float = 15F): EditText =
        EditText(context).apply {
            setHint(hint)
            textSize = size
            setTextColor(-1)
            setHintTextColor(-6055023)
            typeface = font(context, 400)
        }

    /** A tool key in the "more" drawer. */
    @JvmStatic
    fun tool(id: String, tool: Tool, name: String): Control =
        Control(id, Kind.ToolKey(tool), 0f, 0f, .085f, label = "", name = name, keyIcon = tool.icon, defaultDrawer = "more")

    @JvmStatic
    fun whenSaved(context: Context, time: File): String {
        val day = Instant.ofEpochMilli(time.lastModified()).atZone(ZoneId.systemDefault()).toLocalDate()
        val clock = DateFormat.getTimeFormat(context).format(time.lastModified())
        // Today and yesterday show the clock time. Older days in this year show "d MMM", and
        // earlier years add the year.
        return when (day) {
            LocalDate.now() -> "Today $clock"
            LocalDate.now().minusDays(1) -> "Yesterday $clock"
            else -> day.format(
                DateTimeFormatter.ofPattern(
                    if (day.year == LocalDate.now().year) "d MMM" else "d MMM yyyy",
                    Locale.getDefault()
                )
            )
        }
    }

    @JvmStatic
    fun whenSavedShort(context: Context, time: File): String {
        val day = Instant.ofEpochMilli(time.lastModified()).atZone(ZoneId.systemDefault()).toLocalDate()
        return when (day) {
            LocalDate.now() -> DateFormat.getTimeFormat(context).format(time.lastModified())
            LocalDate.now().minusDays(1) -> "Yesterday"
            else -> if (day.year == LocalDate.now().year) {
                day.format(DateTimeFormatter.ofPattern("d MMM", Locale.getDefault()))
            } else {
                // Unlike whenSaved, earlier years drop the day and show only month and year.
                day.format(DateTimeFormatter.ofPattern("MMM yyyy", Locale.getDefault()))
            }
        }
    }

    @JvmStatic
    fun withNote(text: CharSequence, note: String, color: Int = 0xFF3A3A3A.toInt(), size: Int = 13, gap: String = "  "): SpannableStringBuilder =
        SpannableStringBuilder(text).apply {
            // The spans start where the original text ends and cover the gap as well as the note.
            // For text "Save", a gap of 2 and note "auto", they run from 4 to 10. The true flag
            // makes size a dp value.
            val at = length
            append(gap).append(note)
            setSpan(ForegroundColorSpan(color), at, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(AbsoluteSizeSpan(size, true), at, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

    @JvmStatic
    fun write(controls: List<Control>): JSONObject = controls.write()
}

// The names that files import one by one (import app.alveria.ui.kit.add and so on).
fun LinearLayout.add(view: View, width: Int = if (orientation == LinearLayout.VERTICAL) -1 else -2, height: Int = -2, gravity: Int = -1, weight: Float = 0F, left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0, start: Int = 0, bottomMargin: Int = bottom) =
    Factorio.add(this, view, width, height, gravity, weight, left, top, right, bottomMargin, start)
fun FrameLayout.add(view: View, width: Int = -1, height: Int = -1, gravity: Int = -1, left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0) = Factorio.add(this, view, width, height, gravity, left, top, right, bottom)
fun label(context: Context, text: CharSequence, size: Float, color: Int = -1, weight: Int = 400) = Factorio.label(context, text, size, color, weight)
fun stack(padding: Int = 0, gap: Int = 0, context: Context, frame: Frame, body: LinearLayout.() -> Unit = {}) = Factorio.stack(padding, gap, context, frame, body)
fun row(context: Context, gravity: Int, content: LinearLayout.() -> Unit) = Factorio.row(context, gravity, content)
/**
 * This form takes no textSize or action names, and onClick is required.
 */
fun button(context: Context, text: CharSequence, tone: Tone = Tone.GREY, icon: Arrow = Arrow.NONE, size: Float = 16F, onClick: () -> Unit) = Factorio.button(context, text, tone, icon, size, onClick = onClick)
fun link(context: Context, text: CharSequence, url: String, size: Float) = Factorio.link(context, text, url, size)
fun pad(view: View, horizontal: Int, vertical: Int) = Factorio.pad(view, horizontal, vertical)
/**
 * The JvmName is needed because this extension and the top-level pad above would otherwise both
 * compile to the same static pad(View, int, int).
 */
@JvmName("padSelf") fun View.pad(horizontal: Int, vertical: Int) = Factorio.pad(this, horizontal, vertical)
/**
 * Renamed because the shown property's setter below compiles to setShown(View, boolean), which is
 * the JVM signature this extension would also take.
 */
@JvmName("showIf") fun View.setShown(shown: Boolean) = Factorio.setShown(this, shown)
var View.shown: Boolean
    get() = visibility == View.VISIBLE
    set(value) = Factorio.setShown(this, value)
fun spacer(layout: LinearLayout) = Factorio.spacer(layout)
fun withNote(text: CharSequence, note: String, color: Int = 0xFF3A3A3A.toInt(), size: Int = 13, gap: String = "  ") = Factorio.withNote(text, note, color, size, gap)
fun Activity.immersive() = Factorio.immersive(this)
fun dismissOpen() = Factorio.dismissOpen()
fun savedAgo(file: File, abbreviated: Boolean) = Factorio.savedAgo(file, abbreviated)
fun whenSavedShort(context: Context, time: File) = Factorio.whenSavedShort(context, time)
fun buttonBar(context: Context, title: String, onBack: () -> Unit, vararg buttons: View) = Factorio.buttonBar(context, title, onBack, *buttons)
fun say(status: TextView, text: CharSequence, error: Boolean) = Factorio.say(status, text, error)
