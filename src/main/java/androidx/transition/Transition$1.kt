/*
 * Provides one class whose behaviour switches on the `$r8$classId` byte set at construction,
 * together with a companion of static helpers. One instance can act as a preference summary
 * provider, a CreationExtras key label, a profile-installer result logger, a menu callback or a
 * ViewModel factory, depending on that byte. The companion helpers pick fonts by weight and slant,
 * format sizes, map driver names and outcomes to routes and results, and launch native programs.
 * `start` calls `childPid` to find the launched process. The four companion fields start out null.
 */
package androidx.transition

import android.app.Application
import android.graphics.Path
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.graphics.fonts.FontStyle
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.profileinstaller.ProfileInstaller
import androidx.savedstate.SavedStateRegistryOwner
import androidx.tracing.Trace
import app.alveria.core.drivers.Catalog
import app.alveria.core.drivers.DriverImport
import app.alveria.core.drivers.Drivers
import app.alveria.core.drivers.Route
import app.alveria.core.logs.GameResults
import app.alveria.core.runtime.Program
import app.alveria.core.system.KernelFiles
import app.alveria.core.system.Paths
import app.alveria.core.system.readOrEmpty
import dev.alveria.R
import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.io.Serializable
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.reflect.KClass

open class `Transition$1` (
    @JvmField val `$r8$classId`: Byte
) : ActionBarDrawerToggle.Delegate, MenuPresenter.Callback, ViewModelProvider.Factory, Preference.SummaryProvider<Preference>,
    ProfileInstaller.DiagnosticsCallback {
        /**
         * Each `$r8$classId` expects its own preference type. For 18 the preference must be an
         * EditTextPreference, and any other value expects a ListPreference, or the cast throws. An
         * empty or null text or entry shows the not_set string instead.
         */
        final override fun provideSummary (
            pref: Preference
        ): CharSequence? = when (`$r8$classId`) {
            18.toByte() -> (pref as EditTextPreference).run { if (TextUtils.isEmpty (text)) context.getString (R.string.not_set) else text }

            else -> (pref as ListPreference).run { if (TextUtils.isEmpty (entry)) context.getString (R.string.not_set) else entry }
        }

        /**
         * Ids 11 to 16, except 15, print as a CreationExtras key, with the hash code in hex and
         * the value type's simple name. All other ids fall back to Object.toString.
         */
        final override fun toString (): String = when (`$r8$classId`) {
            11.toByte() -> "CreationExtras.Key@${hashCode().toString (16)}<${SavedStateRegistryOwner::class.simpleName}>"
            12.toByte() -> "CreationExtras.Key@${hashCode().toString (16)}<${ViewModelStoreOwner::class.simpleName}>"
            13.toByte() -> "CreationExtras.Key@${hashCode().toString (16)}<${Bundle::class.simpleName}>"
            14.toByte() -> "CreationExtras.Key@${hashCode().toString (16)}<${Application::class.simpleName}>"
            16.toByte() -> "CreationExtras.Key@${hashCode().toString (16)}<${String::class.simpleName}>"

            else -> super.toString()
        }

        /**
         * Id 20 ignores diagnostics, and every other id logs a single debug line.
         */
        final override fun onDiagnosticReceived (code: Int, data: Any?) {
            when (`$r8$classId`) {
                20.toByte() -> Unit

                else -> Log.d ("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
            }
        }

        final override fun onOpenSubMenu (subMenu: MenuBuilder) = false

        final override fun onCloseMenu (menu: MenuBuilder, allMenusAreClosing: Boolean) { }

        /**
         * The code is mapped to its constant's name, and an unknown code logs an empty message.
         * For the three failure codes, data must be null or a Throwable because of the cast, and
         * it is logged with Log.e. Id 20 does nothing.
         */
        final override fun onResultReceived (code: Int, data: Serializable?) {
            when (`$r8$classId`) {
                20.toByte() -> Unit

                else -> when (code) {
                    ProfileInstaller.RESULT_INSTALL_SUCCESS -> "RESULT_INSTALL_SUCCESS"
                    ProfileInstaller.RESULT_ALREADY_INSTALLED -> "RESULT_ALREADY_INSTALLED"
                    ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION -> "RESULT_UNSUPPORTED_ART_VERSION"
                    ProfileInstaller.RESULT_NOT_WRITABLE -> "RESULT_NOT_WRITABLE"
                    ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                    ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                    ProfileInstaller.RESULT_IO_EXCEPTION -> "RESULT_IO_EXCEPTION"
                    ProfileInstaller.RESULT_PARSE_EXCEPTION -> "RESULT_PARSE_EXCEPTION"
                    ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                    ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS -> "RESULT_DELETE_SKIP_FILE_SUCCESS"

                    else -> ""
                }.run {
                    if (code == ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND || code == ProfileInstaller.RESULT_IO_EXCEPTION || code == ProfileInstaller.RESULT_PARSE_EXCEPTION)
                        Log.e ("ProfileInstaller", this, data as Throwable?)
                    else Log.d ("ProfileInstaller", this)
                }
            }
        }

        /**
         * The two Class overloads are not final, so subclasses may replace them. The KClass
         * overload converts to a Java class, then the extras overload drops the extras, and both
         * end here at Trace.createViewModel.
         */
        override fun <T : ViewModel> create (modelClass: Class<T>): T = Trace.createViewModel (modelClass)

        override fun <T : ViewModel> create (modelClass: Class<T>, extras: CreationExtras): T = create (modelClass)

        final override fun <T : ViewModel> create (modelClass: KClass<T>, extras: CreationExtras): T = create (modelClass.java, extras)

        companion object {
            @JvmField
            var DEFAULT: `Transition$1`? = null

            @JvmField
            var _instance: `Transition$1`? = null

            @JvmField
            var sSimpleSummaryProvider: `Transition$1`? = null

            @JvmField
            var `sSimpleSummaryProvider$1`: `Transition$1`? = null

            // Finds the process started by this one whose command line contains the given command
            @JvmStatic
            fun childPid (command: String): Int {
                val ownPid = android.os.Process.myPid().toString()
                // Only all-digit names under /proc are checked. A match needs the second field
                // from KernelFiles.statFields of its stat file to equal this pid, and its cmdline
                // to contain command. The first match in listing order wins, and a null listing
                // finds nothing.
                val child = File ("/proc").listFiles (FileFilter { it.name.all (Char::isDigit) })?.firstOrNull { dir ->
                    KernelFiles.statFields (File (dir, "stat").readOrEmpty()).getOrNull (1) == ownPid &&
                        File (dir, "cmdline").readOrEmpty().contains (command)
                }
                if (child != null) return child.name.toInt()
                // error throws IllegalStateException when nothing matches.
                error ("Can't find the process of $command")
            }

            @JvmStatic
            fun findBaseFont (family: FontFamily, style: Int): Font {
                // Bit 1 of style asks for weight 700 and bit 2 asks for the italic slant. For
                // example, style 3 gives FontStyle(700, 1).
                val desired = FontStyle (if ((style and 1) != 0) 700 else 400, if ((style and 2) != 0) 1 else 0)
                // The family must hold at least one font. Only a strictly lower score replaces
                // best, so on a tie the earlier font wins.
                var best = family.getFont (0)
                var bestScore = getMatchScore (desired, best.style)
                for (i in 1 until family.size) {
                    val font = family.getFont (i)
                    val score = getMatchScore (desired, font.style)
                    if (score < bestScore) {
                        best = font
                        bestScore = score
                    }
                }
                return best
            }

            // Each 100 of weight gap costs 1 and a slant mismatch costs 2. For example, 700
            // upright against 400 italic scores 3 + 2 = 5, so weight matters less than slant until
            // the gap reaches 300.
            @JvmStatic
            fun getMatchScore (first: FontStyle, second: FontStyle): Int =
                abs (first.weight - second.weight) / 100 + (if (first.slant == second.slant) 0 else 2)

            @JvmStatic
            fun getPath (startX: Float, startY: Float, endX: Float, endY: Float): Path {
                val path = Path()
                path.moveTo (startX, startY)
                path.lineTo (endX, endY)
                return path
            }

            @JvmStatic
            internal fun hybris (paths: Paths, vndkVersion: String): Map<String, String> = mapOf (
                "HYBRIS_PROPERTY_FILE" to paths.androidProperties.path,
                "HYBRIS_VNDK_VERSION" to vndkVersion
            )

            @JvmStatic
            fun megabytes (size: Float): String {
                // 1536 gives "1.5G". Below 1000 the size is rounded, so 999.6 gives "1000M".
                if (size >= 1000f) return String.format (Locale.ROOT, "%.1fG", size / 1024f)
                return "${size.roundToInt()}M"
            }

            @JvmStatic
            fun of (paths: Paths, name: String, entry: Catalog.Entry? = null): Route =
                of (name, DriverImport.downloaded (paths, name) ?: entry)

            @JvmStatic
            fun of (name: String, entry: Catalog.Entry?): Route {
                // The name "phone" always maps to PHONE, whatever the entry says. A null entry or
                // null kind maps to IMPORTED.
                if (name == "phone") return Route.PHONE
                return when (entry?.kind) {
                    null -> Route.IMPORTED
                    Catalog.Kind.MESA_VULKAN -> Route.MESA_VULKAN
                    Catalog.Kind.MESA_OPENGL -> Route.MESA_OPENGL
                    Catalog.Kind.CPU -> Route.CPU
                    Catalog.Kind.MOBILEGLUES -> Route.MOBILEGLUES
                }
            }

            @JvmStatic
            fun of (outcome: Drivers.Outcome): GameResults.Outcome = when (outcome.ordinal) {
                0 -> GameResults.Outcome.PLAYED
                1 -> GameResults.Outcome.STOPPED
                2 -> GameResults.Outcome.DIDNT_START
                3 -> GameResults.Outcome.FAILED

                else -> throw NoWhenBranchMatchedException()
            }

            @JvmStatic
            fun start (
                paths: Paths,
                args: List<String>,
                log: File,
                env: Map<String, String> = emptyMap(),
                libraryDirs: List<File> = listOf (paths.lib),
                append: Boolean = false
            ): Program {
                // Directories are joined with ":", so [a, b] gives "a:b". The same string is
                // passed to the loader and to GLIBC_LD_LIBRARY_PATH.
                val libraryPath = libraryDirs.joinToString (":") { it.path }
                // The loader runs first and gets the program and its arguments after
                // --library-path. args must not be empty, since its first element is the command
                // that childPid searches for.
                val builder = ProcessBuilder (listOf (paths.loader.path, "--library-path", libraryPath) + args)
                val environment = builder.environment()
                // Clearing the environment means the child sees only the variables set here, with
                // nothing inherited from the app.
                environment.clear()
                environment["HOME"] = paths.home.path
                val tmp = paths.tmp
                environment["TMPDIR"] = tmp.path
                environment["XDG_RUNTIME_DIR"] = tmp.path
                environment["PATH"] = "/system/bin"
                environment["LANG"] = "C.UTF-8"
                environment["XLOCALEDIR"] = paths.xLocales.path
                environment["GCONV_PATH"] = paths.gconv.path
                // POSIX TZ offsets count westwards, so the sign is the reverse of the UTC offset's
                val offsetMinutes = TimeZone.getDefault().getOffset (System.currentTimeMillis()) / 60000
                val sign = if (offsetMinutes >= 0) "-" else "+"
                val minutes = abs (offsetMinutes)
                // UTC+2 (offset 120) gives "UTC-02:00", and UTC-5:30 (offset -330) gives
                // "UTC+05:30".
                environment["TZ"] = String.format (Locale.ROOT, "UTC%s%02d:%02d", sign, minutes / 60, minutes % 60)
                environment["DISPLAY"] = paths.xSocket.path
                environment["GLIBC_LD_LIBRARY_PATH"] = libraryPath
                // The caller's entries are added last, so they override the defaults above.
                environment.putAll (env)
                val redirect = if (append) ProcessBuilder.Redirect.appendTo (log) else ProcessBuilder.Redirect.to (log)
                // Stderr is merged into stdout and both go to log. The file is truncated unless
                // append is set.
                val process = builder.redirectErrorStream (true).redirectOutput (redirect).start()
                val pid = try {
                    childPid (args.first())
                } catch (e: Exception) {
                    // The started process is destroyed so it is not left running without a Program
                    // to own it.
                    process.destroy()
                    throw e
                }
                return Program (process, pid)
            }
        }
}
