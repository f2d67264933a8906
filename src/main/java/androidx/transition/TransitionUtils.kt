/*
 * Combines several unrelated androidx callback roles in one class, plus a set of static helpers,
 * and picks its behavior from a byte fixed at construction. Each dispatching override compares
 * classId with constants and takes a branch, casting its argument to the type that branch expects.
 * An instance must therefore be built with the id that matches the role it is registered for. The
 * ViewModel factory overloads pass the call from one to the next and end at a single
 * create(Class). The companion holds standalone helpers for font matching, driver route selection,
 * straight-line paths and an environment map, plus static slots that start null.
 */
package androidx.transition

import android.app.Application
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.graphics.fonts.FontStyle
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import androidx.appcompat.app.ActionBarDrawerToggle.Delegate
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter.Callback
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider.Factory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.Preference.SummaryProvider
import androidx.profileinstaller.ProfileInstaller
import androidx.profileinstaller.ProfileInstaller.DiagnosticsCallback
import androidx.savedstate.SavedStateRegistryOwner
import androidx.tracing.Trace

import app.alveria.core.drivers.Catalog
import app.alveria.core.drivers.DriverImport
import app.alveria.core.drivers.Route
import app.alveria.core.runtime.Program
import app.alveria.core.system.Paths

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

/**
 * classId never changes after construction, so one instance keeps the same branch in every
 * dispatching method for its whole life.
 */
open class TransitionUtils(
    val classId: Byte,
) : DiagnosticsCallback, Delegate, Callback, Factory,
    SummaryProvider<Preference> {

    /**
     * Returning false tells the menu presenter that this callback did not handle the submenu.
     */
    final override fun onOpenSubMenu(subMenu: MenuBuilder) = false

    final override fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean) {
        // Nothing to do when a menu closes.
    }

    /**
     * Final, so a KClass request always goes on to the open Class-and-extras overload, and from
     * there to create(Class) unless a subclass overrides one of them.
     */
    final override fun <T : ViewModel> create(
        modelClass: KClass<T>,
        extras: CreationExtras,
    ): T = create(modelClass.java, extras)

    override fun <T : ViewModel> create(
        modelClass: Class<T>,
        extras: CreationExtras,
    ): T = create(modelClass)

    /**
     * Callers must pair classId 18 with an EditTextPreference and any other id with a
     * ListPreference, because the casts throw otherwise. A null or empty value shows the not_set
     * string, so a ListPreference with nothing selected reads as not set.
     */
    final override fun provideSummary(
        preference: Preference,
    ): CharSequence? = if (classId.toInt() == 18) {
        // The bare cast smart-casts preference, which lets the next line read text without another
        // cast.
        preference as EditTextPreference
        if (TextUtils.isEmpty(preference.text)) preference.context.getString(R.string.not_set)
        else preference.text
    } else {
        preference as ListPreference
        if (TextUtils.isEmpty(preference.entry)) preference.context.getString(R.string.not_set)
        else preference.entry
    }

    private fun onDiagnosticReceivedInstaller() {

    }

    final override fun onDiagnosticReceived(code: Int, data: Any?) {
        if (classId.toInt() == 20)
            onDiagnosticReceivedInstaller()
        else
            Log.d(
                "ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED"
            )
    }

    private fun onResultReceivedInstaller(resultCode: Int,
                                          diagnostics: Serializable?) {

    }

    final override fun onResultReceived(
        resultCode: Int,
        diagnostics: Serializable?,
    ) {
        if (classId.toInt() == 20)
            onResultReceivedInstaller(
                resultCode,
                diagnostics
            )
        else {
            var resultMessage = ""
            when (resultCode) {
                ProfileInstaller.RESULT_ALREADY_INSTALLED -> resultMessage =
                    "RESULT_ALREADY_INSTALLED"

                ProfileInstaller.RESULT_INSTALL_SUCCESS -> resultMessage =
                    "RESULT_INSTALL_SUCCESS"

                ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND -> resultMessage =
                    "RESULT_BASELINE_PROFILE_NOT_FOUND"

                ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED -> resultMessage =
                    "RESULT_DESIRED_FORMAT_UNSUPPORTED"

                ProfileInstaller.RESULT_IO_EXCEPTION -> resultMessage =
                    "RESULT_IO_EXCEPTION"

                ProfileInstaller.RESULT_NOT_WRITABLE -> resultMessage =
                    "RESULT_NOT_WRITABLE"

                ProfileInstaller.RESULT_PARSE_EXCEPTION -> resultMessage =
                    "RESULT_PARSE_EXCEPTION"

                ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION -> resultMessage =
                    "RESULT_UNSUPPORTED_ART_VERSION"

                ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS -> resultMessage =
                    "RESULT_INSTALL_SKIP_FILE_SUCCESS"

                ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS -> resultMessage =
                    "RESULT_DELETE_SKIP_FILE_SUCCESS"
            }

            // Only these three codes are logged at error level, with diagnostics passed as the
            // throwable. For example, RESULT_INSTALL_SUCCESS is logged at debug level with its
            // name only.
            if (resultCode == ProfileInstaller.RESULT_IO_EXCEPTION
                || resultCode == ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND
                || resultCode == ProfileInstaller.RESULT_PARSE_EXCEPTION
            )
                Log.e("ProfileInstaller", resultMessage, diagnostics as Throwable?)
            else
                Log.d("ProfileInstaller", resultMessage)
        }
    }

    /**
     * Every create path ends here unless a subclass overrides it.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return Trace.createViewModel(modelClass)
    }

    /**
     * For ids 11, 12, 13, 14 and 16 this prints a key-like label with the hash in hex. For
     * example, classId 13 with hashCode 255 gives "CreationExtras.Key@ff<Bundle>". Every other id
     * falls back to the default Any.toString.
     */
    final override fun toString(): String {
        return when (classId.toInt()) {
            11 -> "CreationExtras.Key@${hashCode().toString(16)}<${SavedStateRegistryOwner::class.simpleName}>"
            12 -> "CreationExtras.Key@${hashCode().toString(16)}<${ViewModelStoreOwner::class.simpleName}>"
            13 -> "CreationExtras.Key@${hashCode().toString(16)}<${Bundle::class.simpleName}>"
            14 -> "CreationExtras.Key@${hashCode().toString(16)}<${Application::class.simpleName}>"
            16 -> "CreationExtras.Key@${hashCode().toString(16)}<${String::class.simpleName}>"
            else -> super.toString()
        }
    }

    /**
     * These slots are plain mutable static fields for Java callers and start null, so readers must
     * null-check them.
     */
    companion object {
        @JvmField
        var _instance: TransitionUtils? = null

        @JvmField
        var DEFAULT: TransitionUtils? = null
        @JvmField
        var sSimpleSummaryProvider: TransitionUtils? = null
        @JvmField
        var sSimpleSummaryProvider1: TransitionUtils? = null

        /**
         * Builds a two-entry map from the property file path in paths and the given vndkVersion.
         */
        @JvmStatic
        internal fun hybris(paths: Paths, vndkVersion: String): Map<String, String> = mapOf(
            "HYBRIS_PROPERTY_FILE" to paths.androidProperties.path,
            "HYBRIS_VNDK_VERSION" to vndkVersion,
        )

        /**
         * A lower score is a closer match, and 0 is exact. Integer division counts whole hundreds
         * of weight distance, and a slant mismatch adds 2. For example, 700 italic against 400
         * upright scores 3 + 2 = 5, and a gap of 150 counts as only 1.
         */
        @JvmStatic
        fun getMatchScore(
            abi: FontStyle,
            userAbi: FontStyle,
        ): Int {
            var score = abs(abi.weight - userAbi.weight) / 100
            if (abi.slant != userAbi.slant) score += 2
            return score
        }

        /**
         * base must hold at least one font, because index 0 seeds the search. For example,
         * BOLD|ITALIC targets 700 italic. Against [400 upright, 700 upright, 400 italic] the
         * scores are 5, 2 and 3, so the 700 upright font wins.
         */
        @JvmStatic
        fun findBaseFont(
            base: FontFamily,
            style: Int,
        ): Font {
            val targetFontStyle = FontStyle(
                if (style and Typeface.BOLD != 0)
                    FontStyle.FONT_WEIGHT_BOLD else FontStyle.FONT_WEIGHT_NORMAL,
                if (style and Typeface.ITALIC != 0) FontStyle.FONT_SLANT_ITALIC
                else FontStyle.FONT_SLANT_UPRIGHT,
            )
            var bestFont = base.getFont(0)
            var bestScore = getMatchScore(targetFontStyle, bestFont.style)
            // Starts at 1 because font 0 already seeded bestFont. The strict less-than keeps the
            // earliest font when scores tie.
            for (i in 1..<base.size) {
                val candidate = base.getFont(i)
                val score = getMatchScore(targetFontStyle,
                    candidate.style)
                if (score < bestScore) {
                    bestScore = score
                    bestFont = candidate
                }
            }
            return bestFont
        }

        /**
         * "phone" returns PHONE before the entry is looked at. A null entry gives IMPORTED. The
         * when has no else branch, so adding a Catalog.Kind value stops this from compiling until
         * it is mapped.
         */
        @JvmStatic
        fun of(program: String, downloaded: Catalog.Entry?): Route {
            if (program == "phone") return Route.PHONE
            return when (downloaded?.kind) {
                Catalog.Kind.MESA_OPENGL -> Route.MESA_OPENGL
                Catalog.Kind.MESA_VULKAN -> Route.MESA_VULKAN
                Catalog.Kind.MESAPOJAV -> Route.CPU
                Catalog.Kind.MOBILEGLUES -> Route.MOBILEGLUES
                null -> Route.IMPORTED
            }
        }

        /**
         * Produces a single straight segment, with no curve, from the start point to the end
         * point.
         */
        @JvmStatic
        fun getPath(startX: Float, startY: Float, endX: Float, endY: Float): Path {
            val path = Path()
            path.moveTo(startX, startY)
            path.lineTo(endX, endY)
            return path
        }

        /**
         * A downloaded entry for the program overrides builtin, which is used only when
         * DriverImport.downloaded returns null. With neither, the result is IMPORTED unless the
         * program is "phone".
         */
        @JvmStatic
        fun of(paths: Paths, program: String, builtin: Catalog.Entry? = null): Route = of(
            program, DriverImport.downloaded(paths, program) ?: builtin)
    }
}
