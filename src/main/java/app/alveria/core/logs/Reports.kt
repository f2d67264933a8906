/*
 * Builds and sends bug reports. Each Excerpt in LOGS shortens one log file to its opening and
 * closing lines, and its fields let a caller cache that text between reads. installation returns a
 * per-install UUID that stays the same across calls. post assembles an ACRA-style JSON report and
 * sends it with Basic authorization from credentials, either as plain JSON or, when text is given,
 * as a two-part multipart body.
 */
package app.alveria.core.logs

import android.content.Context
import android.os.Build
import androidx.core.content.edit
import app.alveria.core.system.Http
import app.alveria.core.system.Paths
import app.alveria.ui.screens.launcher.LogActivity
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

// What goes in a bug report: the log excerpts, the runtime installation id and the hand-rolled
// ACRA report POST.
abstract class Reports {
    /** One log to show in a report: how to find it from [Paths], and how many lines of its start
     *  ([first]) and its end ([last]) to keep. An Excerpt instance is its own cache: the last
     *  excerpt read and the file's size+mtime it was read at. */
    class Excerpt(val log: (Paths) -> File, last: Int, first: Int) {
        /**
         * The constructor values are narrowed, so first must fit in a Byte (up to 127) and last in
         * a Short.
         */
        val last = last.toShort()   // tail lines kept ...
        val first = first.toByte()  // ... after the first lines kept; anything between goes
        /**
         * Null means nothing is cached; otherwise it is the (length, lastModified) pair that
         * excerpt was read at.
         */
        var readStamp: Pair<Long, Long>? = null
        var excerpt = ""

        /** This log's excerpt under its file name, reread only when the file changed. */
        fun read(paths: Paths): String = ExcerptRenderer(paths, 0).invoke(this)

        /**
         * Streams the file once: the first [first] lines fill front, and every later line passes
         * through tail, so memory stays bounded however long the log is.
         */
        fun read(file: File): String {
            val front = ArrayList<String>(first.toInt())
            // Capacity is last + 1 because a line is added before the oldest is removed; with last
            // 0, tail always ends empty.
            val tail = ArrayDeque<String>(last + 1)
            var total = 0
            file.useLines { lines -> lines.forEach { line ->
                total++
                if (front.size < first) front += line
                else { tail.addLast(line); if (tail.size > last) tail.removeFirst() }
            } }
            // With first 60 and last 340, a 500-line file keeps 60 + 340 lines and drops 100,
            // shown as one marker line between them; a 300-line file keeps 60 + 240, drops 0 and
            // gets no marker.
            val dropped = total - front.size - tail.size
            val kept = front + (if (dropped > 0) listOf("… $dropped lines: Report sends them all …") else emptyList<String>()) + tail
            return kept.joinToString("\n")
        }
    }

    companion object {
        /**
         * Millisecond timestamps in UTC, where XXX renders the zero offset as "Z".
         */
        val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ROOT).withZone(ZoneOffset.UTC)

        /**
         * Only the game log keeps lines from its start; the others keep just their last lines.
         */
        val LOGS = listOf(
            Excerpt(Paths::gameLog, 340, 60),
            Excerpt(Paths::wmLog, 20, 0), Excerpt(Paths::screenLog, 120, 0),
            Excerpt(Paths::x11Log, 120, 0), Excerpt(Paths::driverCheckLog, 40, 0),
        )

        /** Sends a problem report from the log screen: [text] and [tag] are the player's words
         *  and contact, [header] the phone summary the logs follow. Returns the report id. */
        fun send(activity: LogActivity, driver: String, gpu: String, ending: String?, text: String, tag: String, header: String): String =
            FailureReportPost(activity, driver, gpu, ending, text, tag, header).invoke() as String

        /** Generated once, then kept in app-private prefs. */
        internal fun installation(context: Context, key: String): String {
            // On the first call for a key, a random UUID is generated, saved and returned, so
            // every later call returns that same id.
            val prefs = Http.prefs(context)
            return prefs.getString(key, null) ?: UUID.randomUUID().toString().also {
                prefs.edit { putString(key, it) }
            }
        }

        /** Sends an ACRA-format report: the report JSON alone, or with log text as a multipart
         *  request carrying that text as an attachment. Returns the report id. */
        internal fun post(context: Context, credentials: String, installationId: String, stackTrace1: String, stackTrace2: String, userComment: String, userEmail: String, customData: JSONObject?, savePath: String?): String {
            val reportId = UUID.randomUUID().toString()
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // Empty traces are skipped, so two empty traces give an empty STACK_TRACE; org.json
            // drops a key put with null, so a null customData leaves CUSTOM_DATA out.
            val report = JSONObject()
                .put("REPORT_ID", reportId)
                .put("STACK_TRACE", listOf(stackTrace1, stackTrace2).filter { it.isNotEmpty() }.joinToString("\n"))
                .put("USER_CRASH_DATE", DATE.format(Instant.now()))
                .put("INSTALLATION_ID", installationId)
                .put("APP_VERSION_CODE", info.longVersionCode)
                .put("APP_VERSION_NAME", info.versionName)
                .put("ANDROID_VERSION", Build.VERSION.RELEASE)
                .put("PHONE_MODEL", Build.MODEL)
                .put("BRAND", Build.BRAND)
                .put("BUILD", JSONObject().put("DEVICE", Build.DEVICE).put("MANUFACTURER", Build.MANUFACTURER).put("MARKETING_NAME", Phone.name))
                .put("USER_COMMENT", userComment)
                .put("USER_EMAIL", userEmail)
                .put("IS_SILENT", false)
                .put("CUSTOM_DATA", customData)
                .toString()
            // save file names in the attached text are masked; no text, no attachment at all
            val attachment = if (savePath == null) null else SAVE.replace(savePath, "\$1(save).zip")
            val auth = mapOf("Authorization" to "Basic " + Base64.getEncoder().encodeToString(credentials.toByteArray()))
            // With no text, the report JSON alone is the request body.
            if (attachment == null) {
                Http.post(report.toByteArray(), "application/json", auth)
                return reportId
            }
            // multipart: the report JSON as ACRA_REPORT, the text as an ACRA_ATTACHMENT file
            val separator = "AlveRia" + UUID.randomUUID().toString().replace("-", "")
            val request = "--$separator\r\nContent-Disposition: form-data; name=\"ACRA_REPORT\"\r\n" +
                "Content-Type: text/plain; charset=utf-8\r\n\r\n$report\r\n" +
                "--$separator\r\nContent-Disposition: form-data; name=\"ACRA_ATTACHMENT\"; " +
                "filename=\"pocket-foundry-logs.txt\"\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n" +
                "$attachment\r\n--$separator--\r\n"
            Http.post(request.toByteArray(), "multipart/form-data; boundary=$separator", auth)
            return reportId
        }

        /**
         * Matches a .zip name with no slash, quote or newline right after /saves/; for example,
         * "/data/saves/run 2.zip" becomes "/data/saves/(save).zip" through the kept $1 group.
         */
        val SAVE = Regex("""(/saves/)[^"\n/]*?\.zip""")
    }
}
