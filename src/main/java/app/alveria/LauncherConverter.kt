/*
 * Packs many small one-argument transforms behind one kind byte, so each can be passed wherever a
 * (Any) -> Any? function is expected, such as a map, filter or callback. Each branch casts its
 * argument to the type it expects, so passing the wrong type throws ClassCastException. The
 * branches describe input devices, format log and text lines, build and parse regexes, migrate
 * JSON entries and read audio or HTTP streams. Unknown kinds fall back to reading Control.own, the
 * same as kind 28.
 */
package app.alveria

import android.net.LocalSocket
import android.util.Log
import android.view.InputDevice
import android.widget.LinearLayout
import app.alveria.core.controller.InputUse
import app.alveria.core.controller.isGamepad
import app.alveria.core.drivers.SpeedTest.Measured
import app.alveria.core.game.CrashFrames
import app.alveria.core.logs.ScreenLog
import app.alveria.core.stats.Stat
import app.alveria.ui.controller.Control
import app.alveria.ui.kit.Factorio
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.util.regex.Pattern
import org.json.JSONObject

class LauncherConverter(private val kind: Byte) : (Any) -> Any? {
    override fun invoke(p1: Any): Any? = when (kind.toInt()) {
    // Kind 12 trims the line and then needs a whole-line match against CrashFrames.ADDRESS; when
    // it doesn't match, the result is null.
    12 -> CrashFrames.ADDRESS.matchEntire((p1 as String).trim())
    27 -> (p1 as Stat).id
    18 -> (p1 as Stat).label
    17 -> {
            val d = p1 as InputDevice
            // Built-in devices get a suffix, so an internal device named "Pad" becomes "Pad (built
            // in)".
            d.name + if (d.isExternal) "" else " (built in)"
        }
    4 -> (p1 as JSONObject).toString()
    10 -> {
            val stream = p1 as LocalSocket
            // Kind 10 blocks while Factorio.play reads the socket; an IOException is logged as a
            // warning instead of being thrown.
            try { Factorio.play(DataInputStream(stream.inputStream)) } catch (error: IOException) {
                Log.w("AlveRia", "Audio stream ended: $error")
            }
            Unit
        }
    28 -> (p1 as Control).own
    19 -> { val line = p1 as String
            // Only lines that ScreenLog recognises are kept; the rest are dropped without notice.
            if (ScreenLog.isScreenLine(line)) ScreenLog.add(line)
            Unit }
    21 -> (p1 as File).path
    15 -> { val device = p1 as JSONObject; device.optString("name") + ", " +
            device.optString("kinds") +
            if (device.optBoolean("external", true)) "" else ", built in" }
    // Kind 5 makes a regex from a pattern where '?' separates literal parts: each part is quoted
    // and the parts are joined with '.', which matches any one character, so "a?b" becomes
    // \Qa\E.\Qb\E.
    5 -> (p1 as String).split('?')
            .joinToString(".") { Pattern.quote(it) }
    // Reads the whole response body into memory and closes the stream; an HTTP error status makes
    // inputStream throw.
    26 -> { val connection = p1 as HttpURLConnection; connection.inputStream.use { it.readBytes() } }
    // Kind 3 lists the roles a device can fill, and a mouse only counts when the device has no
    // touchscreen source. A device with no role yields null instead of a JSON object, and the
    // roles are joined with '+', as in "gamepad+keyboard", in the same name, kinds and external
    // shape that kind 15 reads.
    3 -> { val device = p1 as InputDevice; listOf(if (device.isGamepad()) "gamepad" else null,
            if (device.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC) "keyboard" else null,
            if (device.supportsSource(InputDevice.SOURCE_MOUSE)
                && !device.supportsSource(InputDevice.SOURCE_TOUCHSCREEN)) "mouse" else null,
            if (device.supportsSource(InputDevice.SOURCE_TOUCHPAD)) "touchpad" else null,
        ).filterNotNull().takeIf(List<String>::isNotEmpty)
            ?.let { names -> JSONObject().put("name", InputUse.device(device))
                   .put("kinds", names.joinToString("+"))
                   .put("external", device.isExternal) } }
    20 -> "          $p1"
    7 -> (p1 as MatchResult).value.trim()
    24 -> p1 as Int
    6 -> Pattern.quote(p1 as String)
    23 -> { val e = p1 as Map.Entry<*, *>; "${e.key}=${e.value}\n" }
    22 -> "nameserver $p1\n"
    9 -> { val m = p1 as MatchResult
            // Groups 1 and 2 become integers, and the third value is group 4 divided by group 3,
            // so 120.0 and 2 give 60.0; a group that isn't a number throws NumberFormatException.
            Measured(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[4].toDouble() / m.groupValues[3].toInt()) }
    11 -> (p1 as MatchResult).groupValues[2].toDouble()
    14 -> { val f = p1 as File
            // An unreadable file shows "(none)" instead of failing the whole listing.
            val v = runCatching { f.readText().trimEnd() }.getOrElse { "(none)" }
            "── ${f.name} ──\n$v" }
    8 -> { val e = p1 as JSONObject
            // Moves an old "zink" entry over to "turnip"
            if (e.has("zink") && !e.has("turnip")) e.put("turnip", e.get("zink"))
            e.remove("zink")
            Unit }
    // Kind 2 accepts non-virtual devices that are external or gamepads, so a built-in gamepad
    // counts but a virtual device never does.
    2 -> (p1 as InputDevice).run { !isVirtual && (isExternal || isGamepad()) }
    16 -> " · $p1"
    25 -> { p1 as HttpURLConnection; Unit }
    0 -> { val box = p1 as LinearLayout
            Factorio.message(box, "This isn't the official Pocket Foundry", "Someone changed it, and their code runs with your saves and factorio.com login. The real one is free on GitHub.")
            Unit }
    // Kind 23 above formats an entry as a "key=value" line; kind 13 gives "key value" with no
    // newline.
    13 -> { val e = p1 as Map.Entry<*, *>; "${e.key} ${e.value}" }
    // Returns null for text that isn't a plain integer, such as " 5" or "5.0".
    1 -> (p1 as String).toIntOrNull()
    else -> (p1 as Control).own
    }
}
