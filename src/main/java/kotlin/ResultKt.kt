package kotlin

import android.app.Activity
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
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.net.Uri
import android.os.Build
import android.system.Os
import android.system.OsConstants
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.collection.internal.LruHashMap

import app.alveria.core.drivers.Drivers
import app.alveria.core.game.AutoChanges
import app.alveria.core.stats.Cores
import app.alveria.core.stats.Stat
import app.alveria.core.stats.StatsSampler.Row
import app.alveria.core.system.Http
import app.alveria.core.system.NativeXzInputStream
import app.alveria.core.system.Paths
import app.alveria.core.system.PrefetchInputStream
import app.alveria.core.system.Settings
import app.alveria.core.system.isDebuggable
import app.alveria.ui.controller.Control
import app.alveria.ui.controller.Keys
import app.alveria.ui.controller.LayoutJson
import app.alveria.ui.kit.Arrow
import app.alveria.ui.kit.CheckDrawable
import app.alveria.ui.kit.Dropdown
import app.alveria.ui.kit.FButton
import app.alveria.ui.kit.Frame
import app.alveria.ui.kit.GuiSheet
import app.alveria.ui.kit.Tone
import app.alveria.ui.screens.game.OverlayPaints

import dev.alveria.R

import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileFilter
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.Locale
import java.util.regex.Pattern

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.text.checkRadix

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.json.JSONArray
import org.json.JSONObject

// The GUI sheet is looked up once; a missing one stays null.
@JvmField var read = false
@JvmField var sheet: GuiSheet? = null

fun FrameLayout.add(view: View, width: Int = -1, height: Int = -1, gravity: Int = -1, left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0): Unit {
    val params = FrameLayout.LayoutParams(if (width > 0) context.dpi(width) else width, if (height > 0) context.dpi(height) else height, gravity)
    params.setMargins(context.dpi(left), context.dpi(top), context.dpi(right), context.dpi(bottom))
    addView(view, params)
}

fun LinearLayout.add(view: View, width: Int = if (orientation == LinearLayout.VERTICAL) -1 else -2, height: Int = -2, gravity: Int = -1, weight: Float = 0F, left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0): Unit {
    val params = LinearLayout.LayoutParams(if (width > 0) context.dpi(width) else width, if (height > 0) context.dpi(height) else height, weight)
    params.gravity = gravity
    params.setMargins(context.dpi(left), context.dpi(top), context.dpi(right), context.dpi(bottom))
    addView(view, params)
}

// Runs the action and, if it changed the driver or sprite quality, remembers what it was before and why.
fun <T> Context.around(why: () -> String?, action: () -> T): T {
    var before = AutoChanges.Setup(Drivers.chosen(this), Settings(this).spriteQuality)
    val result = action()
    val after = AutoChanges.Setup(Drivers.chosen(this), Settings(this).spriteQuality)
    if (after == before) return result
    val reason = why() ?: return result
    before = pending()?.before ?: before
    if (before == after) {
        Http.prefs(this).edit().remove("autoChange").apply()
        return result
    }
    Http.prefs(this).edit().putString("autoChange", JSONObject()
        .put("before", JSONObject().put("driver", before.driver).put("sprites", before.sprites))
        .put("after", JSONObject().put("driver", after.driver).put("sprites", after.sprites))
        .put("why", reason)
        .toString()
    ).apply()
    return result
}

fun Context.authority(): String = packageName + ".files"

fun Context.button(text: CharSequence, tone: Tone = Tone.GREY, icon: Arrow = Arrow.NONE, size: Float = 16F, onClick: () -> Unit): FButton =
    FButton(this, text, tone, icon, size).apply { setOnClickListener { onClick() } }

fun Context.buttonBar(title: String, onBack: () -> Unit, vararg buttons: View): LinearLayout =
    row(16) {
        add(button("Back", onClick = onBack))
        add(label(title, 22F, -6464, 600))
        spacer()
        for (button in buttons) add(button)
    }

fun Context.checkBox(checked: Boolean, onToggle: (Boolean) -> Unit): CheckBox =
    CheckBox(this).apply {
        buttonDrawable = CheckDrawable(this@checkBox)
        background = null
        isChecked = checked
        setOnCheckedChangeListener { _, checked -> onToggle(checked) }
    }

@Suppress("NOTHING_TO_INLINE")
internal inline fun checkRangeIndexes(fromIndex: Int, toIndex: Int, size: Int) {
    if (fromIndex < 0 || toIndex > size) {
        throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
    }
    if (fromIndex > toIndex) {
        throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
    }
}

fun Context.column(gap: Int = 0, content: LinearLayout.() -> Unit = {}): LinearLayout =
    LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        dividerDrawable = GradientDrawable().apply { setSize(0, dpi(gap)) }
        content()
    }

fun columnX(index: Int): Float = 56F + index.toFloat() * 136F

fun dashes(on: Float, off: Float): DashPathEffect = DashPathEffect(floatArrayOf(on, off), 0F)

fun dismissOpen(): Boolean {
    val menu = Dropdown.showing?.takeIf { it.isShowing } ?: return false
    menu.dismiss()
    return true
}

fun Context.dp(value: Float): Float = value * resources.displayMetrics.density

fun Context.dpi(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

fun OverlayPaints.drawClock(canvas: Canvas, row: Row, left: Float, top: Float, right: Float, bottom: Float) {
    val groups = row.groups ?: return
    canvas.drawLine(left, bottom, right, bottom, guide)
    val reading = bottom + 10F * unit - 2F * unit
    drawClusters(canvas, row, groups, left, top, right, bottom, reading)
}

fun OverlayPaints.drawClusters(canvas: Canvas, row: Row, groups: IntArray, left: Float, top: Float, right: Float, bottom: Float, reading: Float?) {
    val clusters = groups.maxOrNull() ?: return
    val slot = (right - left) / (clusters + 1)
    for (cluster in 0..clusters) {
        val cores = groups.indices.filter { groups[it] == cluster }
        val inset = 1.5F * unit
        val groupLeft = left + cluster * slot + inset
        val groupRight = left + (cluster + 1) * slot - inset
        val gap = unit
        val width = (groupRight - groupLeft - gap * (cores.size - 1)) / cores.size
        cores.forEachIndexed { at, core ->
            val slotLeft = groupLeft + at * (width + gap)
            val used = row.bars?.getOrNull(core)?.coerceIn(0F, 1F) ?: 0F
            box.set(slotLeft, bottom - max((bottom - top) * used, unit), slotLeft + width, bottom)
            canvas.drawRect(box, bar)
        }
        val measured = row.clusters?.getOrNull(cluster)
        if (reading != null && measured != null) {
            val spoken = "".format(Locale.ROOT, measured.ghz) + "/" + "".format(Locale.ROOT, measured.maxGhz)
            canvas.drawText(spoken, (groupLeft + groupRight) / 2F, reading, speed)
        }
    }
}

fun OverlayPaints.drawGraph(canvas: Canvas, row: Row, left: Float, top: Float, right: Float, bottom: Float) {
    canvas.drawLine(left, bottom, right, bottom, guide)
    val bars = row.bars
    val groups = row.groups
    if (row.stat == Stat.CLOCK && groups != null) return drawClusters(canvas, row, groups, left, top, right, bottom, null)
    if (bars != null) {
        val widths = barsWidth(row, 0F)
        val step = (right - left - widths) / bars.size
        var x = left
        bars.forEachIndexed { at, value ->
            // A wider gap marks where one cluster of cores ends and the next begins.
            if (at > 0) x += unit + if (groups == null || groups[at] == groups[at - 1]) 0F else 3F * unit
            val height = max((bottom - top) * value.coerceIn(0F, 1F), unit)
            box.set(x, bottom - height, x + step, bottom)
            canvas.drawRect(box, bar)
            x += step
        }
        return
    }

    val values = row.history
    if (values.size < 2) return
    val step = (right - left) / 39F
    val first = right - step * (values.size - 1)
    path.rewind()
    values.forEachIndexed { at, value ->
        val x = first + at * step
        val scaled = value / row.top
        val y = bottom - scaled.coerceIn(0F, 1F) * (bottom - top)
        if (at == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    canvas.drawPath(path, line)
}

fun OverlayPaints.drawInline(canvas: Canvas, row: Row, left: Float, center: Float, half: Float): Float {
    val stat = row.stat
    tint(row.worrying)
    val value = numberWidth(stat, row.text())
    canvas.drawText(row.text(), left + value, center, number)
    val name = stat.label
    canvas.drawText(name, left + value + 3F * unit, center, label)
    val nameEnd = left + value + 3F * unit + label.measureText(name)
    row.detail?.let { canvas.drawText(it, nameEnd + 4F * unit, center, detail) }
    if (stat == Stat.CORES || stat == Stat.CLOCK)
        drawGraph(canvas, row, nameEnd + 4F * unit, center - half, nameEnd + 4F * unit + barsWidth(row, 3.5F * unit), center)
    return inlineWidth(row)
}

@Suppress("UNCHECKED_CAST")
fun eachCount(grouping: LruHashMap<*, *>): LinkedHashMap<String, Int> {
    val counts = LinkedHashMap<String, Int>()
    for (key in grouping.map as ArrayList<String>) counts[key] = (counts[key] ?: 0) + 1
    return counts
}

fun easeOut(t: Float): Float {
    val x = t.coerceIn(0F, 1F)
    return 1F - (1F - x) * (1F - x)
}

@Suppress("DEPRECATION")
fun Activity.edgeToEdge() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return window.setDecorFitsSystemWindows(false)
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
}

fun elliptical(centerX: Float, centerY: Float, width: Float, height: Float, colors: IntArray, stops: FloatArray): RadialGradient =
    RadialGradient(centerX, centerY, width, colors, stops, Shader.TileMode.CLAMP).apply {
        setLocalMatrix(Matrix().apply { setScale(1F, height / width, centerX, centerY) })
    }

fun entryTarget(root: File, name: String, depth: Int): File? {
    val parts = name.split(*charArrayOf()).filter { it.isNotEmpty() && it != "." }
    if (parts.size <= depth) return null

    val target = File(root, parts.drop(depth).joinToString("/"))
    val canonical = target.canonicalPath
    if (canonical != root.path && !canonical.startsWith(root.path + File.separator)) {
        throw IOException("Archive entry escapes its folder: $name")
    }
    return target
}

fun fastCores(folder: File = File("/sys/devices/system/cpu/cpufreq")): IntArray {
    val policies = folder.listFiles(FileFilter { it.isDirectory }) ?: emptyArray()
    val frequencies = policies.mapNotNull { dir ->
        val clock = runCatching { File(dir, "cpuinfo_max_freq").readText().trim().toLong() }.getOrNull()
        val cores = runCatching { File(dir, "related_cpus").readText().trim() }.getOrNull()
            ?.let { text -> Regex("").split(text).mapNotNull { it.toIntOrNull() } }
        if (clock != null && cores != null && cores.isNotEmpty()) clock to cores else null
    }
    val slowest = frequencies.minOfOrNull { it.first } ?: return intArrayOf()
    return frequencies.filter { it.first > slowest }.flatMap { it.second }.sorted().toIntArray()
}

fun Context.font(weight: Int): Typeface = resources.getFont(
    when (weight) {
        600 -> R.font.titillium_web_semibold
        700 -> R.font.titillium_web_bold
        else -> R.font.titillium_web_regular
    }
)

fun gear(centerX: Float, centerY: Float, outer: Float, root: Float, teeth: Int): Path {
    val path = Path()
    val points = teeth * 4
    for (index in 0 until points) {
        val angle = Math.PI * 2 * index / points
        // Of every four points, the middle two sit on a tooth's tip.
        val radius = (if (index % 4 == 1 || index % 4 == 2) outer else root).toDouble()
        val x = (cos(angle) * radius + centerX).toFloat()
        val y = (sin(angle) * radius + centerY).toFloat()
        if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    return path.apply { close() }
}

fun get(context: Context): GuiSheet? {
    if (!read) {
        read = true
        sheet = runCatching { GuiSheet(Paths(context).coreGraphics) }
            .onFailure { if (it !is FileNotFoundException) Log.w("AlveRia", "Factorio's GUI sprites unusable, drawing the look instead", it) }
            .getOrNull()
    }
    return sheet
}

fun Context.groove(): View = View(this).apply {
    background = LayerDrawable(arrayOf(ColorDrawable(0x10FFFFFF), ColorDrawable(0xFF2E2623.toInt()))).apply { setLayerInsetBottom(1, dpi(1)) }
}

@Suppress("DEPRECATION")
fun Activity.immersive() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; return
    }
    window.insetsController?.run {
        hide(WindowInsets.Type.systemBars())
        systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_SWIPE
    }
}

fun OverlayPaints.inlineWidth(row: Row): Float {
    val value = 3F * unit + numberWidth(row.stat, row.text())
    val afterName = label.measureText(row.stat.label) + value
    val detail = detailWidth(row).takeIf { it > 0F }
    val afterDetail = if (detail != null) afterName + (4F * unit + detail) else afterName
    return when (row.stat) {
        Stat.CORES, Stat.CLOCK -> barsWidth(row, 3.5F * unit) + 4F * unit + afterDetail
        else -> afterDetail
    }
}

fun Context.installedVersion(): String? {
    val paths = Paths(this)
    if (refusal(paths, paths.game) != null) return null
    val gameInfo = paths.gameInfo
    if (!gameInfo.exists()) return null
    return try {
        JSONObject(gameInfo.readText()).getString("version")
    } catch (e: Exception) {
        Log.w("AlveRia", "The game's info.json is unreadable: import it again", e)
        null
    }
}

internal fun isPlainName(name: String): Boolean = name.isNotEmpty() && name != "." && name != ".." && name.indexOf('/') < 0

fun ScrollView.keepScrollBar(): Unit {
    isScrollbarFadingEnabled = false
    scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
    setPadding(paddingLeft, paddingTop, context.dpi(10), paddingBottom)
    scrollBarSize = context.dpi(4)
    verticalScrollbarThumbDrawable = GradientDrawable().apply {
        setColor(0xFFA39B91.toInt())
        cornerRadius = context.dpi(2).toFloat()
    }
}

fun Context.label(text: CharSequence, size: Float, color: Int = -1, weight: Int = 400): TextView =
    TextView(this).apply {
        setText(text)
        textSize = size
        setTextColor(color)
        typeface = font(weight)
        includeFontPadding = false
    }

fun Context.link(text: CharSequence, url: String, size: Float): TextView =
    label(text, size, -8533267).apply {
        paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
        setTextColor(ColorStateList(arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()), intArrayOf(-1986198, -8533267)))
        setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

fun <T> listOf(element: T): List<T> = Collections.singletonList(element)

fun List<Int>.nearest(value: Int): Int = minBy { abs(it - value) }

fun File.number(): Long? = runCatching { readText().trim().toLong() }.getOrNull()

fun ofThisPhone(): Cores {
    val cpus = Os.sysconf(OsConstants._SC_NPROCESSORS_CONF).toInt().coerceAtLeast(1)

    // The first core listed in related_cpus stands for its whole cluster.
    val groups = IntArray(cpus) { core ->
        File("/sys/devices/system/cpu/cpu$core/cpufreq/related_cpus").runCatching { readText() }
            .getOrNull()?.trim()?.split(*charArrayOf())?.firstOrNull()?.toIntOrNull() ?: core
    }
    val speeds = LongArray(cpus) { File("/sys/devices/system/cpu/cpu$it/cpufreq/cpuinfo_max_freq").number() ?: 0L }

    val order = groups.toSet().toList().sortedWith(compareBy<Int>({ speeds[it] }, { it }))
    return Cores(IntArray(cpus) { order.indexOf(groups[it]) }, speeds)
}

fun View.pad(horizontal: Int, vertical: Int) =
    setPadding(context.dpi(horizontal), context.dpi(vertical), context.dpi(horizontal), context.dpi(vertical))

fun Context.panel(heading: View, content: LinearLayout.() -> Unit): LinearLayout =
    stack(8, 10, this, Frame.PANEL) {
        add(heading)
        add(groove(), height = 3)
        content()
    }

fun Context.pending(): AutoChanges.Change? = runCatching {
    val json = Http.prefs(this).getString("autoChange", null)?.let(::JSONObject) ?: return null
    AutoChanges.Change(
        json.getJSONObject("before").let { AutoChanges.Setup(it.getString("driver"), it.getString("sprites")) },
        json.getJSONObject("after").let { AutoChanges.Setup(it.getString("driver"), it.getString("sprites")) },
        json.getString("why")
    )
}.getOrNull()

fun DataInputStream.play() {
    val header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
    readFully(header.array())
    if (String(header.array(), 0, 4, Charsets.US_ASCII) != "") throw IOException("Not an SDL audio stream")

    val rate = header.getInt(4)
    val voices = header.getInt(8)
    val mask = if (voices == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
    val track = AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
        .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_FLOAT).setSampleRate(rate).setChannelMask(mask).build())
        .setTransferMode(AudioTrack.MODE_STREAM)
        .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_NONE)
        .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_FLOAT), voices shl 13))
        .build()

    track.setBufferSizeInFrames(2048)
    Log.i("AlveRia", "Audio: $rate" + "" + "$voices channels, buffer ${track.bufferSizeInFrames}" + "" + "${track.bufferCapacityInFrames} frames")

    val raw = ByteArray(1024 * voices * 4)
    val floats = FloatArray(raw.size / 4)
    val samples = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
    track.play()

    try {
        while (true) {
            readFully(raw)
            samples.rewind()
            samples[floats]
            track.write(floats, 0, floats.size, AudioTrack.WRITE_BLOCKING)
        }
    } catch (_: EOFException) {
        // The stream has ended.
    } finally {
        Log.i("AlveRia", "Audio ended: ${track.underrunCount} underruns")
        track.stop()
        track.release()
    }
}

fun JSONObject.read(own: List<Control>): LayoutJson {
    val json = optJSONArray("") ?: JSONArray()
    val added = (0 until json.length()).map { index ->
        val entry = json.getJSONObject(index)
        Keys.own(
            entry.getString(""),
            entry.getJSONArray("codes").let { keys -> IntArray(keys.length()) { keys.getInt(it) } },
            entry.optDouble("units", 1.0).toFloat(),
            entry.optString("shows").ifEmpty { null }
        )
    }
    val all = own + added
    val removed = strings(optJSONArray("removed"))
    val shown = strings(optJSONArray("added"))
    val placements = optJSONObject("controls") ?: JSONObject()
    val placed = all.associateWith { control ->
        placements.optJSONArray(control.id)?.let {
            require(it.length() == 3) { "${control.id} has ${it.length()} numbers" }
            FloatArray(3) { index -> it.getDouble(index).toFloat() }
        }
    }
    val latch = optJSONObject("latch") ?: JSONObject()
    val holds = optJSONObject("long") ?: JSONObject()
    val edges = optJSONObject("drawer") ?: JSONObject()
    val codesJson = optJSONObject("codes") ?: JSONObject()
    val codes = all.associateWith { control ->
        codesJson.optJSONArray(control.id)?.let { keys -> IntArray(keys.length()) { keys.getInt(it) } }
    }
    return LayoutJson(
        own,
        added,
        placed,
        removed,
        shown,
        latch,
        holds,
        edges,
        codes,
        optJSONObject("units") ?: JSONObject(),
        optJSONObject("shows") ?: JSONObject()
    )
}

internal fun read(file: File): Map<String, Long> = runCatching {
    file.readLines().mapNotNull { line ->
        val name = line.substringBefore(':', "").ifEmpty { null } ?: return@mapNotNull null
        val amount = line.substringAfter(':').trim().substringBefore(' ').toLongOrNull() ?: return@mapNotNull null
        name to amount
    }.toMap()
}.getOrDefault(emptyMap())

fun refusal(paths: Paths, folder: File): String? {
    val probe = paths.gameBinary.relativeTo(paths.game)
    val graphics = File(paths.baseGraphics, "entity").relativeTo(paths.game)
    if (!folder.resolve(probe).exists()) return "That isn't the Linux arm64 build of Factorio ($probe is missing)"

    val sprites = folder.resolve(graphics).walkTopDown().any { it.isFile && it.extension == "png" }
    return if (sprites) null else "That's Factorio's headless server, which has no graphics: import the full game."
}

fun Context.row(gravity: Int, content: LinearLayout.() -> Unit): LinearLayout =
    LinearLayout(this).apply { setGravity(gravity); content() }

fun savedAgo(file: File, abbreviated: Boolean): CharSequence {
    val now = System.currentTimeMillis()
    return if (abbreviated)
        DateUtils.getRelativeTimeSpanString(file.lastModified(), now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL)
    else
        DateUtils.getRelativeTimeSpanString(file.lastModified(), now, DateUtils.MINUTE_IN_MILLIS)
}

fun Activity.scaleUi(context: Context): Unit {
    applyOverrideConfiguration(Configuration().apply { fontScale = 0F; densityDpi = (context.resources.configuration.densityDpi * 0.85F).roundToInt() })
}

fun View.setShown(shown: Boolean) {
    visibility = if (shown) View.VISIBLE else View.GONE
}

fun smooth(t: Float): Float {
    val x = t.coerceIn(0F, 1F)
    return x * x * (3F - 2F * x)
}

fun LinearLayout.spacer(): View = View(context).also { add(it, width = 0, height = 0, weight = 1F) }

fun stack(padding: Int = 0, gap: Int = 0, context: Context, frame: Frame, content: LinearLayout.() -> Unit = {}): LinearLayout =
    context.column(gap) {
        background = frame.drawable(context)
        pad(padding, padding)
        content()
    }

fun strings(array: JSONArray?): Set<String> = array?.let { json -> (0 until json.length()).map { json.getString(it) }.toSet() } ?: emptySet()

fun Row.text(): String {
    val value = value ?: return ""
    val amount = value.toFloat()
    return when (stat.ordinal) {
        0, 1, 7 -> amount.roundToInt().toString()
        2, 3, 6 -> "${amount.roundToInt()}%"
        4 -> "".format(Locale.ROOT, amount)
        5 -> Stat.megabytes(amount)
        else -> throw NoWhenBranchMatchedException()
    }
}

fun thread(line: String): Pair<Long, Int>? {
    // The fields are counted from the end of the parenthesised name, which may hold spaces.
    val fields = line.substringAfterLast(") ", "").split(*charArrayOf())
    val cpu = fields.getOrNull(11)?.toLongOrNull() ?: return null
    val system = fields.getOrNull(12)?.toLongOrNull() ?: return null
    val lastCore = fields.getOrNull(36)?.toIntOrNull() ?: return null
    return cpu + system to lastCore
}

fun ulongToString(value: Long, radix: Int): String {
    if (value >= 0) return checkRadix(radix).let { value.toString(it) }
    val shifted = value ushr 1
    val quotient = shifted / radix shl 1
    val remainder = value - quotient * radix
    return (if (remainder >= radix) quotient + 1 to remainder - radix else quotient to remainder).let {
        checkRadix(radix)
        val quotientPart = it.first.toString(radix)
        checkRadix(radix)
        val remainderPart = it.second.toString(radix)
        quotientPart + remainderPart
    }
}

fun InputStream.untarXz(into: File, strip: Int) {
    val base = into.canonicalFile
    val buffer = ByteArray(1 shl 20)
    TarArchiveInputStream(PrefetchInputStream(NativeXzInputStream(this))).use { tar ->
        while (true) {
            val entry = tar.nextTarEntry ?: break
            val target = entryTarget(base, entry.name, strip) ?: continue

            when {
                entry.isDirectory -> target.mkdirs()
                entry.isSymbolicLink -> {
                    // A symlink can't be created over an existing file.
                    target.parentFile?.mkdirs()
                    target.delete()
                    Os.symlink(entry.linkName, target.path)
                }

                !entry.isFile -> Unit

                else -> {
                    target.parentFile?.mkdirs()
                    target.outputStream().use { out ->
                        while (true) {
                            val read = tar.read(buffer)
                            if (read < 0) break
                            out.write(buffer, 0, read)
                        }
                    }

                    // Any execute bit makes the file executable for everyone.
                    if ((entry.mode and 0x49) != 0) target.setExecutable(true, false)
                }
            }
        }
    }
}

fun whenSaved(context: Context, time: File): String {
    val day = Instant.ofEpochMilli(time.lastModified()).atZone(ZoneId.systemDefault()).toLocalDate()
    val clock = DateFormat.getTimeFormat(context).format(time.lastModified())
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

fun whenSavedShort(context: Context, time: File): String {
    val day = Instant.ofEpochMilli(time.lastModified()).atZone(ZoneId.systemDefault()).toLocalDate()
    return when (day) {
        LocalDate.now() -> DateFormat.getTimeFormat(context).format(time.lastModified())
        LocalDate.now().minusDays(1) -> "Yesterday"
        else -> if (day.year == LocalDate.now().year) {
            day.format(DateTimeFormatter.ofPattern("d MMM", Locale.getDefault()))
        } else {
            day.format(DateTimeFormatter.ofPattern("MMM yyyy", Locale.getDefault()))
        }
    }
}

fun CharSequence.withNote(note: String, color: Int = 0xFF3A3A3A.toInt(), size: Int = 13, gap: String = "  "): SpannableStringBuilder =
    SpannableStringBuilder(this).apply {
        val at = length
        append(gap).append(note)
        setSpan(ForegroundColorSpan(color), at, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        setSpan(AbsoluteSizeSpan(size, true), at, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

fun List<Control>.write(): JSONObject = JSONObject().also { saved ->
    val own = filter { it.own }
    JSONArray().apply {
        for (control in own) put(JSONObject().put("", control.id).put("codes", JSONArray(control.codes.toList())).put("units", control.units.toDouble()).also { entry -> control.shows?.let { entry.put("shows", it) } })
    }.let { if (it.length() > 0) saved.put("", it) }

    JSONObject().also { moved ->
        for (control in this) {
            if (control.x == control.defaultX && control.y == control.defaultY && control.scale == 1F) continue
            moved.put(control.id, JSONArray(listOf(control.x.toDouble(), control.y.toDouble(), control.scale.toDouble())))
        }
    }.let { if (it.length() > 0) saved.put("controls", it) }

    filter { it.defaultShown && !it.shown }.map { it.id }
        .takeIf { it.isNotEmpty() }?.let { saved.put("removed", JSONArray(it)) }
    filter { !it.defaultShown && it.shown }.map { it.id }
        .takeIf { it.isNotEmpty() }?.let { saved.put("added", JSONArray(it)) }

    JSONObject().also { latched -> for (control in this) if (control.latch != control.defaultLatch) latched.put(control.id, control.latch) }
        .let { if (it.length() > 0) saved.put("latch", it) }
    JSONObject().also { held -> for (control in filter { it.longPressMs > 0 }) held.put(control.id, control.longPressMs) }
        .let { if (it.length() > 0) saved.put("long", it) }

    JSONObject().also { pulled -> for (control in filter { it.drawer != it.defaultDrawer }) pulled.put(control.id, control.drawer ?: "") }
        .let { if (it.length() > 0) saved.put("drawer", it) }

    // Shipped controls only store what differs from their defaults.
    val shipped = filter { !it.own }
    JSONObject().also { redrawn -> for (control in shipped) if (!control.codes.contentEquals(control.defaultCodes)) redrawn.put(control.id, JSONArray(control.codes.toList())) }
        .let { if (it.length() > 0) saved.put("codes", it) }

    JSONObject().also { resized -> for (control in shipped) if (control.units != control.defaultUnits) resized.put(control.id, control.units.toDouble()) }
        .let { if (it.length() > 0) saved.put("units", it) }

    JSONObject().also { relabelled -> for (control in shipped) if (control.shows != control.defaultShows) relabelled.put(control.id, control.shows ?: "") }
        .let { if (it.length() > 0) saved.put("shows", it) }
}

fun Context.panel(heading: String, content: LinearLayout.() -> Unit): LinearLayout =
    panel(label(heading, 22F, -6464, 600), content)

fun Context.read(requirement: String): Map<String, String> {
    val paths = Paths(this)
    if (!isDebuggable) return emptyMap()
    val file = paths.debugEnv
    if (!file.exists()) return emptyMap()
    val pattern = Regex(Pattern.quote(requirement) + "")
    val read = file.readLines()
        .mapNotNull { pattern.matchEntire(it.trim())?.destructured }
        .associate { (name, value) -> name to value }
    if (read.isNotEmpty()) Log.i("AlveRia", "debug.env for $requirement: $read")
    return read
}

fun File.read(name: String): Long? =
    runCatching { File(this, name).readText().trim().toLong() }.getOrNull()
