/*
 * Bundles small one-argument converters chosen by classId. They parse text and regex matches,
 * format entries, files, stats and clock groups as display strings, and consume some values,
 * returning Unit. Each branch casts arg to its own type, so a wrong pairing throws
 * ClassCastException. Branch 2 uses a branch-3 instance for each piece, the one-argument
 * constructor selects 27, and any id not listed returns whether arg is null.
 */
package app.alveria.ui.kit

import android.net.LocalSocket
import android.util.Log
import android.view.InputDevice
import app.alveria.core.drivers.Catalog
import app.alveria.core.drivers.SpeedTest
import app.alveria.core.game.CrashFrames
import app.alveria.core.logs.ScreenLog
import app.alveria.core.stats.Stat
import app.alveria.core.system.CpuClocks
import app.alveria.ui.controller.Control
import app.alveria.ui.screens.saves.BenchmarkDialog
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.util.Locale
import java.util.regex.Pattern
import app.alveria.core.runtime.play

@Suppress("UNCHECKED_CAST")
class ValueConverters(
    @JvmField val classId: Byte
) : Function1<Any?, Any?> {
    constructor(
        dialog: BenchmarkDialog
    ) : this(27.toByte())

    override fun invoke(arg: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                return Unit
            }
            1 -> {
                return (arg as String).toIntOrNull()
            }
            2 -> {
                val text = arg as String
                // Each piece between '?' marks is quoted literally, and the pieces are joined with
                // the regex wildcard '.'. So "lib?.so" becomes \Qlib\E.\Q.so\E, and each '?'
                // matches any one character.
                return text.split('?').joinToString(".", transform = ValueConverters(3.toByte()) as (String) -> CharSequence)
            }
            3 -> {
                return Pattern.quote(arg as String)
            }
            4 -> {
                val result = arg as MatchResult
                return result.value.trim().toString()
            }
            5 -> {
                val result = arg as MatchResult
                val id = result.groupValues[1]
                val dsp = result.groupValues[2]
                val raw = result.groupValues[3]
                val wav = result.groupValues[4]
                // A non-numeric group throws NumberFormatException. The ratio uses double
                // division, so wav "300" over raw "200" gives 1.5, and a raw of 0 gives Infinity
                // or NaN instead of throwing.
                return SpeedTest.Measured(id.toInt(), dsp.toInt(), wav.toDouble() / raw.toInt())
            }
            6 -> {
                val socket = arg as LocalSocket
                try {
                    // Only IOException is caught and logged. Any other exception from play
                    // propagates to the caller.
                    DataInputStream(socket.inputStream).play()
                } catch (exception: IOException) {
                    Log.w("AlveRia", "Audio stream ended: $exception")
                }
                return Unit
            }
            7 -> {
                val result = arg as MatchResult
                return result.groupValues[2].toDouble()
            }
            8 -> {
                val line = arg as String
                // The trimmed line must match ADDRESS completely, otherwise the result is null.
                return CrashFrames.ADDRESS.matchEntire(line.trim().toString())
            }
            9 -> {
                val entry = arg as Map.Entry<*, *>
                return "${entry.key} ${entry.value}"
            }
            10 -> {
                val file = arg as File
                val name = file.name
                val text = runCatching {
                    // A read failure is caught, so an unreadable file still yields its header
                    // followed by "(none)".
                    file.readText().trimEnd().toString()
                }
                return "── $name ──\n" + text.getOrDefault("(none)")
            }
            11 -> {
                val line = arg as String
                if (ScreenLog.isScreenLine(line)) {
                    ScreenLog.add(line)
                }
                return Unit
            }
            12 -> {
                return "          " + (arg as String)
            }
            13 -> {
                return (arg as File).path
            }
            14 -> {
                return "nameserver ${arg as String}\n"
            }
            15 -> {
                val entry = arg as Map.Entry<*, *>
                return "${entry.key}=${entry.value}\n"
            }
            16 -> {
                return arg as Int
            }
            17 -> {
                val connection = arg as HttpURLConnection
                return connection.inputStream.use {
                    it.readBytes()
                }
            }
            18 -> {
                return (arg as Stat).id
            }
            19 -> {
                return (arg as Control).own
            }
            20 -> {
                return Unit
            }
            21 -> {
                return (arg as Catalog.Fix).name
            }
            22 -> {
                return (arg as Catalog.Setting).label
            }
            23 -> {
                val device = arg as InputDevice
                return device.name + (if (device.isExternal) "" else " (built in)")
            }
            24 -> {
                return (arg as Stat).label
            }
            25 -> {
                return (arg as Stat).label
            }
            26 -> {
                // Milliseconds become seconds with two decimals, and Locale.ROOT keeps '.' as the
                // separator, so 1234.0 gives "1.23 s".
                return String.format(Locale.ROOT, "%.2f s", (arg as Double) / 1000.0)
            }
            27 -> {
                val group = arg as CpuClocks.Group
                return "cores ${group.cores} allowed ${BenchmarkDialog.ghz(group.allowedKhz)}-" +
                        "${BenchmarkDialog.ghz(group.mostAllowedKhz)} of ${BenchmarkDialog.ghz(group.topKhz)} GHz"
            }
            else -> {
                // Every id above 27 acts as a null test, returning true only for a null arg.
                return arg == null
            }
        }
    }
}
