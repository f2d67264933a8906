/*
 * Shows a live, color-coded view of the launcher's logs under a summary of the phone, GPU,
 * drivers, settings and catalog, and lets the user copy them or send a bug report. A runnable that
 * re-posts itself is started in onResume and removed in onPause, and it calls load every two
 * seconds. load reads the summary plus every report log on a background thread and rebuilds the
 * styled text only when it differs from what is already shown. The summary is a lazy value built
 * once, so only the log part changes across refreshes. Copy and Report both read shown, the last
 * text put on screen, and the report dialog either opens a GitHub issue form with the logs on the
 * clipboard or sends the report through Reports.send.
 */
package app.alveria.ui.screens.launcher

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import app.alveria.core.controller.gamepads
import app.alveria.core.drivers.DriverCheck
import app.alveria.core.drivers.DriverRecords
import app.alveria.core.drivers.Drivers
import app.alveria.core.drivers.Catalog
import app.alveria.core.drivers.Gpu
import app.alveria.core.drivers.SpeedTest
import app.alveria.core.game.GameEnding
import app.alveria.core.game.Session
import app.alveria.core.logs.Phone
import app.alveria.core.logs.Reports
import app.alveria.core.logs.ScreenLog
import app.alveria.core.runtime.Runtime
import app.alveria.core.system.Paths
import app.alveria.core.system.Settings
import app.alveria.core.system.appVersion
import app.alveria.core.system.background
import app.alveria.core.system.mainHandler
import app.alveria.ui.kit.DialogHost
import app.alveria.ui.kit.FButton
import app.alveria.ui.kit.Factorio
import app.alveria.ui.kit.FullScreenActivity
import app.alveria.ui.kit.Tone
import java.io.File

/**
 * Logs: the phone and setup summary above the launcher's logs, re-read every two seconds while
 * the screen is shown, with Copy and Report actions.
 */
class LogActivity : FullScreenActivity(true) {
    /** Set while a read is running, so the refresh never stacks reads. */
    private var reading = false

    /**
     * Built once and handed to each log's read in load.
     */
    val paths: Paths by lazy { Paths(this) }

    /**
     * Monospaced and selectable so log columns line up and parts can be copied; its paint also
     * measures the clock width used to indent wrapped lines.
     */
    private val text: TextView by lazy {
        TextView(this).apply {
            typeface = Typeface.MONOSPACE
            textSize = 11f
            setTextColor(TEXT)
            setLineSpacing(0f, 1.15f)
            setTextIsSelectable(true)
            Factorio.pad(this, 12, 12)
        }
    }
    /**
     * The scroll view owns the text view; load reads its position before changing the text.
     */
    private val scroll: ScrollView by lazy { ScrollView(this).apply { addView(text) } }

    /** The phone, GPU, driver, settings and catalog summary that heads the logs. */
    private val phone: String by lazy {
        // The driver named by the screen log wins over the chosen one, and this same id sets the
        // options, the order of the check lines and the speed test below.
        val driver = ScreenLog.driver ?: Drivers.chosen(this)
        val info = listOfNotNull(
            Phone.label, "Android ${Build.VERSION.RELEASE}", Gpu.info?.renderer ?: "GPU unknown",
            Drivers.find(this, driver)?.let { "${it.name} (${Drivers.version(this, it)})" },
            "Pocket Foundry " + appVersion()
        )
        val last = Session.lastGame?.let { GameEnding.describe(this, it, false) }
        val pads = gamepads(this).joinToString(", ") { "${it.name} (${it.vendorId}:${it.productId})" }
        val options = DriverRecords(this).options(driver)
        // The kept driver check of every driver that has one.
        val failures = Drivers.all(this).sortedBy { it.id != driver }.mapNotNull { d ->
            DriverCheck.kept(this, d.id)?.let { "Driver check, ${d.name}: ${it.summary}\n" }
        }
        // Empty when no check was kept, and then the Speed test line is left out.
        val speed = DriverCheck.kept(this, driver)?.speed.orEmpty()
        val formats = Gpu.textureFormats.joinToString(", ").ifEmpty { "none" }
        val settings = Settings(this)
        // The stats are added only while an overlay is on, as the overlay's stat labels lowercased
        // and joined by spaces after a colon.
        val stats = if (settings.overlayStyle != Settings.Overlay.OFF)
            ": ${settings.overlayStats.joinToString(" ") { s -> s.label.lowercase() }}" else ""
        val playing = listOf(
            "${settings.frameRate} FPS", "sprites ${settings.spriteQuality.id}",
            "graphics ${if (settings.lightGraphics) "light" else "full"}",
            "overlay ${settings.overlayStyle.id}$stats",
            "pause in background ${if (settings.pauseInBackground) "on" else "off"}",
            "detailed logs ${if (settings.detailedLogs) "on" else "off"}",
            "fast start ${if (settings.fastStart) "on" else "off"}",
            "fast cores kept awake ${if (settings.keepCoresAwake) "on" else "off"}",
        )
        // Named only when the runtime this build expects is not the one unpacked on the phone.
        val appRuntime = Runtime.asset(this, "runtime.prefix")
        val unpackedRuntime = Paths(this).prefix
        // takeIf keeps the built-for path only when its canonical form differs from the unpacked
        // prefix, so paths that resolve to the same folder add no line; null leaves the Runtime
        // line out.
        val staleRuntime = appRuntime.takeIf {
            File(it).canonicalPath != unpackedRuntime.canonicalPath
        }?.let { "built for $it, unpacked at $unpackedRuntime" }
        // Every part ends in a newline, so the logs appended after this in load start on a line of
        // their own; optional parts are skipped when null or empty.
        buildString {
            append("\u2500\u2500 phone \u2500\u2500\n")
            append(info.joinToString(" \u00b7 ")).append('\n')
            last?.let { append("Last game: ").append(it).append('\n') }
            append("Settings: ").append(playing.joinToString(" \u00b7 ")).append('\n')
            if (pads.isNotEmpty()) append("Controllers: ").append(pads).append('\n')
            if (options.isNotEmpty()) append("Driver options: ").append(options).append('\n')
            append("GPU's compressed textures: ").append(formats).append('\n')
            staleRuntime?.let { append("Runtime: ").append(it).append('\n') }
            // Each failure already carries its own newline, hence the empty separator.
            append(failures.joinToString(""))
            if (speed.isNotEmpty()) append("Speed test: ").append(SpeedTest.summary(speed)).append('\n')
            append("Driver list: ").append(Catalog.status ?: "not fetched yet").append('\n')
        }
    }
    /**
     * The text last put on screen; load compares new reads against it, and Copy and the GitHub
     * report copy it.
     */
    private var shown = ""

    val host: DialogHost by lazy { DialogHost(this) {} }

    /** Reads the summary and the logs off the main thread and shows them, colored by what the
     *  lines say. */
    private fun load() {
        // A refresh that lands while a read is running does nothing; the next tick two seconds
        // later tries again.
        if (reading) return
        reading = true
        background("logs", { phone + Reports.LOGS.joinToString("\n") { it.read(paths) } }) { result ->
            reading = false; val body = result.getOrNull() ?: return@background
            // An unchanged body leaves the text alone, which keeps the reader's scroll position
            // and selection.
            if (body == shown || isDestroyed) return@background
            // Read before the text changes: only a reader already at the end is carried to the new end.
            val atBottom = !scroll.canScrollVertically(1)
            shown = body
            text.text = SpannableStringBuilder().apply {
                for (line in body.lines()) {
                    // at and end bound this line before its newline, so the color spans never
                    // cover the line break.
                    val at = length
                    val end = length + line.length
                    // The clock that leads a log line, if any.
                    val hang = TIMESTAMP.find(line)
                    val head = append(line).append('\n')
                    // Lines that open with the box-drawing mark, like the summary's phone heading,
                    // are set bold in a cream color.
                    if (line.startsWith("\u2500\u2500 ")) {
                        setSpan(ForegroundColorSpan(0xFFFFE6C0.toInt()), at, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        setSpan(StyleSpan(Typeface.BOLD), at, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    } else when {
                        // The first match wins: a whole-line library lookup is dimmed even if it
                        // says failed, and a line with both an error word and a warning turns red.
                        LOOKUP.matches(line) -> setSpan(ForegroundColorSpan(DIM), at, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        ERROR.containsMatchIn(line) -> setSpan(ForegroundColorSpan(RED), at, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        WARNING.containsMatchIn(line) -> setSpan(ForegroundColorSpan(AMBER), at, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        // Only the clock is dimmed: for "   4012.7 started" the match has range
                        // 0..9, so the span covers the first 10 characters.
                        hang != null -> setSpan(ForegroundColorSpan(DIM), at, at + hang.range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    // Wrapped lines start under the text, past the measured clock.
                    hang?.let { head.setSpan(LeadingMarginSpan.Standard(0, text.paint.measureText(it.value).toInt()),
                        at, at + line.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
                }
            }
            // Posted so the scroll runs after the new text is laid out and the real bottom is
            // known.
            if (atBottom) scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
        }
    }

    // Re-reads the logs every two seconds while the screen is resumed.
    private val refresh: Runnable = Runnable { load(); mainHandler.postDelayed(refresh, 2_000) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // load only starts a background read, so the copy takes the text already on screen.
        val copy = Factorio.button(this, "Copy", size = 15f, onClick = {
            load()
            Factorio.copy("Pocket Foundry logs", shown, this)
        })
        // Both buttons get the same 110 dp minimum so the row stays even.
        copy.minWidth = Factorio.dpi(this, 110)
        val issue = Factorio.button(this, "Report", size = 15f, onClick = ::report)
            .apply { minWidth = Factorio.dpi(this@LogActivity, 110) }
        // Scrollable log, then the button row.
        val content = Factorio.panel(this, "Logs") {
            fillLogs(this)
            addView(Factorio.buttonRow(this@LogActivity, copy, issue))
        }
        val fill = FrameLayout(this).apply {
            setBackgroundColor(0xFF201810.toInt())
            // Handing the insets back unchanged skips the frame's own inset handling.
            setOnApplyWindowInsetsListener { _, i -> i }
            Factorio.add(this, content, left = 24, top = 24, right = 24, bottom = 24)
        }
        setContentView(fill)
        Factorio.onBack(this) { closeDialog() }
    }

    /**
     * Removing the callback ends the two-second loop; onResume restarts it with an immediate read.
     */
    override fun onPause() { super.onPause(); mainHandler.removeCallbacks(refresh) }
    override fun onResume() {
        super.onResume(); mainHandler.post(refresh)
        // Opened to report: the extra is removed so the dialog opens only once.
        if (intent?.getBooleanExtra("report", false) == true) {
            intent.removeExtra("report")
            // Posted after refresh, so the first load has already started when report calls load,
            // and that second call returns at once.
            mainHandler.post { report() }
        }
    }

    /** Back closes an open dialog first, and only then the screen. */
    fun closeDialog() {
        if (host.isOpen) host.close() else finish()
    }

    /**
     * The scroll view fills the panel above the button row.
     */
    fun fillLogs(panel: LinearLayout) {
        Factorio.add(panel, scroll, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
    }

    /**
     * Starts a fresh read, then builds the report dialog with a description, an optional contact
     * and a status line.
     */
    fun report() {
        load()
        val desc = Factorio.textField(this, "What happened, in a few words").apply {
            // Prefilled with how the last game ended.
            val last = Session.lastGame?.let { GameEnding.describe(this@LogActivity, it, false) }
            // Left empty when there is no last game.
            setText(last ?: "")
        }
        val reply = Factorio.textField(this, "Email or GitHub name, if you'd like an answer (optional)")
        val msg = Factorio.label(this, "", 13f, 0xFFC9C0B4.toInt())
        // Opens a GitHub issue form with the phone and last game filled in; the logs go on the clipboard.
        val github = Factorio.button(this, "GitHub") {
            host.close()
            load()
            Factorio.copy("Pocket Foundry logs", shown, this)
            val game = Session.lastGame?.let { GameEnding.describe(this, it, false) }
            // appendQueryParameter encodes each value; the title is the phone label and GPU name,
            // joined by ": " to the game ending when there is one.
            val uri = Uri.parse(
                "https://github.com/example-dev/pocket-foundry/issues/new"
            ).buildUpon()
                .appendQueryParameter("template", "1-bug.yml")
                .appendQueryParameter("title", listOfNotNull(
                        "${Phone.label}, ${Gpu.name ?: "GPU unknown"}", game).joinToString(": "))
                .appendQueryParameter("phone", Phone.label)
                .apply { if (game != null) appendQueryParameter("what", game) }
                .build()
            // A phone without a browser still has the logs on the clipboard.
            try { startActivity(Intent(Intent.ACTION_VIEW, uri))
                  // The toast comes only after the browser opened; the catch shows the other
                  // message.
                  Toast.makeText(this, "The Logs are copied: paste them in the report's Logs box.", Toast.LENGTH_LONG).show() }
            catch (e: ActivityNotFoundException) { Toast.makeText(this, "No browser to open the report in. The Logs are copied.", Toast.LENGTH_LONG).show() }
        }
        // lateinit lets the button's own click handler disable and re-enable it.
        lateinit var send: FButton
        send = Factorio.button(this, "Send", Tone.GREEN) {
            // Disabled at once so a second tap can't start a second send while one runs.
            send.isEnabled = false; msg.text = "Sending…"
            val driverName = Drivers.name(this, ScreenLog.driver ?: Drivers.chosen(this))
            val gpu = Gpu.name ?: "GPU unknown"
            val game = Session.lastGame?.let { GameEnding.describe(this, it, false) }
            // Every value is read on the main thread before the background call; phone is built
            // here if no load has built it yet.
            val phoneInfo = phone
            val what = desc.text.toString().trim()
            val contact = reply.text.toString().trim()
            background("report", { Reports.send(this, driverName, gpu, game, what, contact, phoneInfo) }) {
                msg.text = if (it.isSuccess)
                    "Sent. Thank you! The next update review will find it in the launcher, and a fix ships the same way."
                else {
                    // Only a failure enables the button again, so a sent report can't be sent
                    // twice from this dialog.
                    send.isEnabled = true
                    val error = it.exceptionOrNull()
                    // Falls back to "error" when there is no exception, giving text like
                    // "IOException: timeout".
                    val why = "${error?.javaClass?.simpleName ?: "error"}: ${error?.message}"
                    "Could not send: $why. Try again."
                }
            }
        }
        // GitHub and Send become the dialog's action buttons and the fields stack in its box.
        host.show("Send a report", 480, "Cancel", arrayOf<View>(github, send), content = { box ->
            box.addView(desc)
            box.addView(reply)
            box.addView(msg)
        })
    }

    companion object {
        /** The logs a report excerpts, as Java callers name them. */
        @JvmField val LOGS = Reports.LOGS
        /** The loader's line for a library it could not find. */
        @JvmField val LOOKUP = Regex("""library "[^"]+" not found""")
        /**
         * ARGB colors for the spans: TEXT is the default, and DIM is shared by library lookups and
         * line clocks.
         */
        const val TEXT = 0xFFD5D9E0.toInt()
        const val DIM = 0xFF7A7876.toInt()
        const val AMBER = 0xFFE6B450.toInt()
        const val RED = 0xFFFF6B6B.toInt()
        /** The clock that leads a log line, like "   4012.7 ". */
        val TIMESTAMP = Regex("""^\s*\d+\.\d+ """)
        /**
         * Matched anywhere in the line, so "warnings" counts too.
         */
        val WARNING = Regex("""[Ww]arning""")
        /**
         * Word boundaries mean "errors" or "failedOver" don't match, while "error:" and "FATAL"
         * do.
         */
        val ERROR = Regex("""\b(Error|error|ERROR|FATAL|Failed|failed|cannot|Couldn't)\b""")
    }
}
